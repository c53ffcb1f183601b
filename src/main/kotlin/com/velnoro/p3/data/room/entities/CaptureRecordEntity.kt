package com.velnoro.p3.data.room.entities
