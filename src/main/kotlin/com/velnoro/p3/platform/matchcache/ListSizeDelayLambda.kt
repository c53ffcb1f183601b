package com.velnoro.p3.platform.matchcache
