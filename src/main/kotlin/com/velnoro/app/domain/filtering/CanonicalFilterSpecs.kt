/*
 * Holds a fixed catalog of filterable fields for each filter surface. For every field it records
 * the operators allowed, the input shape and value type each operator uses, and the field's
 * default operator. Both catalogs are built once, when the object is initialised, by joining the
 * group helpers (trackSpecs, sharedSpecs, booleanSpecs) with specs that belong to one surface, so
 * each list keeps that join order. Each build helper starts from a fixed operator list and adds
 * optional operators by flag. emptyOperatorSpecs supplies the IsEmpty/IsNotEmpty pair. Callers
 * read the result only through specsFor and findSpec.
 */
package com.velnoro.app.domain.filtering

/**
 * Object properties are initialised top to bottom, and buildTextSpec reads valueListKeys while
 * tracksSpecs and listsSpecs are being built. So valueListKeys must stay declared above both
 * catalogs, or it would not yet be set when those calls run.
 */
object CanonicalFilterSpecs {
    // Fields whose multi-select operators pick plain values instead of identities.
    private val valueListKeys = setOf(
        CanonicalFilterFieldKey.Genre,
        CanonicalFilterFieldKey.Comment,
        CanonicalFilterFieldKey.Label
    )

    /**
     * Returns one of the two prebuilt lists without building anything. The when covers every
     * FilterSurface case, so a new surface will not compile until it is added here.
     */
    fun specsFor(surface: FilterSurface): List<CanonicalFilterFieldSpec> {
        return when (surface) {
            FilterSurface.Tracks -> tracksSpecs
            FilterSurface.Lists -> listsSpecs
        }
    }

    /**
     * Does a linear scan of the surface's list and returns the first spec with that key. It
     * returns null when the surface does not offer the key; for example, Type exists only for
     * Lists and Bpm only for Tracks. Neither catalog repeats a key, so the first match is the only
     * one.
     */
    fun findSpec(surface: FilterSurface, key: CanonicalFilterFieldKey): CanonicalFilterFieldSpec? {
        return specsFor(surface).firstOrNull { it.key == key }
    }

    /**
     * The Tracks catalog is the seven trackSpecs fields, then Bpm, Key, Rating and Duration, then
     * the six shared fields, the three yes/no fields, and finally ShowHiddenTracks. Bpm defaults
     * to Between, and Duration defaults to Length because includeLength is true.
     */
    private val tracksSpecs = trackSpecs() + listOf(
        buildNumericSpec(CanonicalFilterFieldKey.Bpm, defaultOperator = CanonicalFilterOperator.Between, includeRangeTolerance = true, includeEmpty = true),
        buildKeySpec(),
        buildRatingSpec(CanonicalFilterFieldKey.Rating),
        buildDurationSpec(CanonicalFilterFieldKey.Duration, defaultOperator = CanonicalFilterOperator.Length, includeLength = true),
    ) + sharedSpecs() + booleanSpecs() + listOf(buildShowHiddenSpec())

    /**
     * The Lists catalog uses averaged fields in place of the per-track ones. AvgBpm defaults to
     * PlusMinus, which exists only because includeRangeTolerance is true. AvgDuration defaults to
     * GreaterOrEqual because it has no Length operator. TrackCount comes after the shared fields
     * with neither tolerance nor empty operators, and HasUnavailableTracks appears only on this
     * surface.
     */
    private val listsSpecs = trackSpecs() + listOf(
        buildTypeSpec(),
        buildYesNoSpec(CanonicalFilterFieldKey.PendingState, defaultOperator = CanonicalFilterOperator.Yes),
        buildYesNoSpec(CanonicalFilterFieldKey.LinkedTags, defaultOperator = CanonicalFilterOperator.Yes),
        buildNumericSpec(CanonicalFilterFieldKey.AvgBpm, defaultOperator = CanonicalFilterOperator.PlusMinus, includeRangeTolerance = true, includeEmpty = true),
        buildKeySpec(),
        buildRatingSpec(CanonicalFilterFieldKey.AvgRating),
        buildDurationSpec(CanonicalFilterFieldKey.AvgDuration, defaultOperator = CanonicalFilterOperator.GreaterOrEqual, includeLength = false),
    ) + sharedSpecs() + listOf(
        buildNumericSpec(CanonicalFilterFieldKey.TrackCount, defaultOperator = CanonicalFilterOperator.Between, includeRangeTolerance = false, includeEmpty = false),
    ) + booleanSpecs() + listOf(
        buildYesNoSpec(CanonicalFilterFieldKey.HasUnavailableTracks, defaultOperator = CanonicalFilterOperator.Yes),
        buildShowHiddenSpec(),
    )

    /**
     * Every call builds new spec instances, so the two catalogs do not share
     * CanonicalFilterFieldSpec objects.
     */
    private fun trackSpecs(): List<CanonicalFilterFieldSpec> = listOf(
        buildTextSpec(CanonicalFilterFieldKey.Title, withEmpty = true, includeIsAny = false, includeIsAll = false),
        buildTextSpec(CanonicalFilterFieldKey.Artist, withEmpty = true, includeIsAny = true, includeIsAll = false),
        buildTextSpec(CanonicalFilterFieldKey.Album, withEmpty = true, includeIsAny = true, includeIsAll = false),
        buildSelectSpec(CanonicalFilterFieldKey.Source, CanonicalFilterOperator.IsAny, includeIsAll = true, includeEmpty = false),
        buildSavedFilterSpec(),
        buildTextSpec(CanonicalFilterFieldKey.Tag, withEmpty = true, includeIsAny = true, includeIsAll = true),
        buildTextSpec(CanonicalFilterFieldKey.Playlist, withEmpty = true, includeIsAny = true, includeIsAll = true),
    )

    /**
     * ReleaseDate can be empty and AddedOn cannot. Genre is the only shared text field that also
     * gets IsAll.
     */
    private fun sharedSpecs(): List<CanonicalFilterFieldSpec> = listOf(
        buildDateSpec(CanonicalFilterFieldKey.ReleaseDate, includeEmpty = true),
        buildDateSpec(CanonicalFilterFieldKey.AddedOn, includeEmpty = false),
        buildTextSpec(CanonicalFilterFieldKey.Genre, withEmpty = true, includeIsAny = true, includeIsAll = true),
        buildTextSpec(CanonicalFilterFieldKey.Comment, withEmpty = true, includeIsAny = true, includeIsAll = false),
        buildTextSpec(CanonicalFilterFieldKey.Label, withEmpty = true, includeIsAny = true, includeIsAll = false),
        buildSelectSpec(CanonicalFilterFieldKey.Color, CanonicalFilterOperator.IsAny, includeIsAll = false, includeEmpty = true),
    )

    /**
     * All three fields use the same Yes/No operators and default to Yes.
     */
    private fun booleanSpecs(): List<CanonicalFilterFieldSpec> = listOf(
        buildYesNoSpec(CanonicalFilterFieldKey.HasDuplicates, defaultOperator = CanonicalFilterOperator.Yes),
        buildYesNoSpec(CanonicalFilterFieldKey.HasLocalFile, defaultOperator = CanonicalFilterOperator.Yes),
        buildYesNoSpec(CanonicalFilterFieldKey.HasMissingDetails, defaultOperator = CanonicalFilterOperator.Yes),
    )

    /**
     * Builds the spec for a text field. The two text operators always come first, the multi-select
     * trio follows only when includeIsAny is set, and the empty pair comes last. includeIsAll has
     * no effect when includeIsAny is false. Example: Title (false, false, empty) yields Contains,
     * DoesNotContain, IsEmpty, IsNotEmpty with default Contains. Genre yields Contains,
     * DoesNotContain, then IsAny, IsAll and IsNot as ValueList, then IsEmpty and IsNotEmpty, with
     * default IsAny.
     */
    private fun buildTextSpec(
        key: CanonicalFilterFieldKey,
        withEmpty: Boolean,
        includeIsAny: Boolean,
        includeIsAll: Boolean,
    ): CanonicalFilterFieldSpec {
        val textOps = mutableListOf(
            CanonicalOperatorSpec(CanonicalFilterOperator.Contains, FilterInputShape.TextInput, FilterValueType.Text),
            CanonicalOperatorSpec(CanonicalFilterOperator.DoesNotContain, FilterInputShape.TextInput, FilterValueType.Text),
        )
        if (includeIsAny) {
            // Artist, Album, Tag and Playlist get IdentityList here, while Genre, Comment and
            // Label get ValueList. The same list type is then used for IsAny, IsAll and IsNot.
            val listType = if (key in valueListKeys) FilterValueType.ValueList else FilterValueType.IdentityList
            textOps += CanonicalOperatorSpec(CanonicalFilterOperator.IsAny, FilterInputShape.MultiSelect, listType)
            if (includeIsAll) {
                textOps += CanonicalOperatorSpec(CanonicalFilterOperator.IsAll, FilterInputShape.MultiSelect, listType)
            }
            textOps += CanonicalOperatorSpec(CanonicalFilterOperator.IsNot, FilterInputShape.MultiSelect, listType)
        }
        if (withEmpty) {
            textOps += emptyOperatorSpecs()
        }
        // Selection-driven fields default to IsAny; everything else starts as a text search.
        val defaultOperator = if (includeIsAny) {
            // Only these four keys default to IsAny. Comment and Label both have IsAny operators,
            // but Comment is not in this set and falls back to Contains. Title is never checked
            // because includeIsAny is false for it.
            if (key in setOf(
                    CanonicalFilterFieldKey.Tag,
                    CanonicalFilterFieldKey.Playlist,
                    CanonicalFilterFieldKey.Genre,
                    CanonicalFilterFieldKey.Label,
                )
            ) {
                CanonicalFilterOperator.IsAny
            } else {
                CanonicalFilterOperator.Contains
            }
        } else {
            CanonicalFilterOperator.Contains
        }
        return CanonicalFilterFieldSpec(key, defaultOperator, textOps)
    }

    /**
     * The caller's defaultOperator is not checked against the built operators, so it must be one
     * of them; both callers pass IsAny, which is always present. Source ends up with IsAny, IsAll
     * and IsNot as IdentityList and no empty pair. Color ends up with IsAny and IsNot as
     * ValueList, plus IsEmpty and IsNotEmpty.
     */
    private fun buildSelectSpec(
        key: CanonicalFilterFieldKey,
        defaultOperator: CanonicalFilterOperator,
        includeIsAll: Boolean,
        includeEmpty: Boolean,
    ): CanonicalFilterFieldSpec {
        val ops = mutableListOf(
            CanonicalOperatorSpec(CanonicalFilterOperator.IsAny, FilterInputShape.MultiSelect, FilterValueType.IdentityList),
        )
        if (includeIsAll) {
            ops += CanonicalOperatorSpec(CanonicalFilterOperator.IsAll, FilterInputShape.MultiSelect, FilterValueType.IdentityList)
        }
        ops += CanonicalOperatorSpec(CanonicalFilterOperator.IsNot, FilterInputShape.MultiSelect, FilterValueType.IdentityList)
        // Colors are plain values, not identities.
        val finalOps = if (key == CanonicalFilterFieldKey.Color) {
            ops.map { it.copy(valueType = FilterValueType.ValueList) }.toMutableList()
        } else {
            ops
        }
        // The empty pair is added after the Color remapping so that IsEmpty and IsNotEmpty keep
        // NoValue. Appending them earlier would give them ValueList.
        if (includeEmpty) {
            finalOps += emptyOperatorSpecs()
        }
        return CanonicalFilterFieldSpec(key, defaultOperator, finalOps)
    }

    /**
     * Uses IsNone where the other multi-select fields use IsNot. It offers neither text search nor
     * empty operators.
     */
    private fun buildSavedFilterSpec(): CanonicalFilterFieldSpec {
        return CanonicalFilterFieldSpec(
            key = CanonicalFilterFieldKey.SavedFilter,
            defaultOperator = CanonicalFilterOperator.IsAny,
            operators = listOf(
                CanonicalOperatorSpec(CanonicalFilterOperator.IsAny, FilterInputShape.MultiSelect, FilterValueType.IdentityList),
                CanonicalOperatorSpec(CanonicalFilterOperator.IsAll, FilterInputShape.MultiSelect, FilterValueType.IdentityList),
                CanonicalOperatorSpec(CanonicalFilterOperator.IsNone, FilterInputShape.MultiSelect, FilterValueType.IdentityList),
            ),
        )
    }

    /**
     * Builds the spec for a numeric field. The six comparison operators take one Number and
     * Between takes a NumberRange. PlusMinus, with a percent tolerance value, is added only when
     * includeRangeTolerance is set. As in buildSelectSpec, defaultOperator is not validated, so
     * PlusMinus is a valid default only when includeRangeTolerance is true.
     */
    private fun buildNumericSpec(
        key: CanonicalFilterFieldKey,
        defaultOperator: CanonicalFilterOperator,
        includeRangeTolerance: Boolean,
        includeEmpty: Boolean,
    ): CanonicalFilterFieldSpec {
        val operators = mutableListOf(
            CanonicalOperatorSpec(CanonicalFilterOperator.Equals, FilterInputShape.NumericInput, FilterValueType.Number),
            CanonicalOperatorSpec(CanonicalFilterOperator.NotEquals, FilterInputShape.NumericInput, FilterValueType.Number),
            CanonicalOperatorSpec(CanonicalFilterOperator.GreaterThan, FilterInputShape.NumericInput, FilterValueType.Number),
            CanonicalOperatorSpec(CanonicalFilterOperator.GreaterOrEqual, FilterInputShape.NumericInput, FilterValueType.Number),
            CanonicalOperatorSpec(CanonicalFilterOperator.LessThan, FilterInputShape.NumericInput, FilterValueType.Number),
            CanonicalOperatorSpec(CanonicalFilterOperator.LessOrEqual, FilterInputShape.NumericInput, FilterValueType.Number),
            CanonicalOperatorSpec(CanonicalFilterOperator.Between, FilterInputShape.NumericRange, FilterValueType.NumberRange),
        )
        if (includeRangeTolerance) {
            operators += CanonicalOperatorSpec(
                CanonicalFilterOperator.PlusMinus,
                FilterInputShape.NumericTolerance,
                FilterValueType.NumberTolerancePercent,
            )
        }
        if (includeEmpty) operators += emptyOperatorSpecs()
        return CanonicalFilterFieldSpec(key, defaultOperator, operators)
    }

    /**
     * The musical-key field is the same on both surfaces. Matches picks a single value while IsAny
     * and IsNot pick several, all as ValueList. Its empty pair is written out inline with the same
     * shape and type that emptyOperatorSpecs gives.
     */
    private fun buildKeySpec(): CanonicalFilterFieldSpec {
        return CanonicalFilterFieldSpec(
            key = CanonicalFilterFieldKey.Key,
            defaultOperator = CanonicalFilterOperator.Matches,
            operators = listOf(
                CanonicalOperatorSpec(CanonicalFilterOperator.Matches, FilterInputShape.SingleSelect, FilterValueType.ValueList),
                CanonicalOperatorSpec(CanonicalFilterOperator.IsAny, FilterInputShape.MultiSelect, FilterValueType.ValueList),
                CanonicalOperatorSpec(CanonicalFilterOperator.IsNot, FilterInputShape.MultiSelect, FilterValueType.ValueList),
                CanonicalOperatorSpec(CanonicalFilterOperator.IsEmpty, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
                CanonicalOperatorSpec(CanonicalFilterOperator.IsNotEmpty, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
            ),
        )
    }

    /**
     * Both callers leave includeEmpty at its default of true, so Rating and AvgRating both get the
     * empty pair. The default operator is always GreaterOrEqual whatever the caller wants.
     */
    private fun buildRatingSpec(key: CanonicalFilterFieldKey, includeEmpty: Boolean = true): CanonicalFilterFieldSpec {
        val operators = mutableListOf(
            CanonicalOperatorSpec(CanonicalFilterOperator.Equals, FilterInputShape.StarPicker, FilterValueType.Rating),
            CanonicalOperatorSpec(CanonicalFilterOperator.NotEquals, FilterInputShape.StarPicker, FilterValueType.Rating),
            CanonicalOperatorSpec(CanonicalFilterOperator.GreaterThan, FilterInputShape.StarPicker, FilterValueType.Rating),
            CanonicalOperatorSpec(CanonicalFilterOperator.GreaterOrEqual, FilterInputShape.StarPicker, FilterValueType.Rating),
            CanonicalOperatorSpec(CanonicalFilterOperator.LessThan, FilterInputShape.StarPicker, FilterValueType.Rating),
            CanonicalOperatorSpec(CanonicalFilterOperator.LessOrEqual, FilterInputShape.StarPicker, FilterValueType.Rating),
        )
        if (includeEmpty) operators += emptyOperatorSpecs()
        return CanonicalFilterFieldSpec(key, CanonicalFilterOperator.GreaterOrEqual, operators)
    }

    /**
     * Length, a checkbox list of DurationRules, comes first only when includeLength is set, which
     * is why the Tracks Duration can default to Length and the Lists AvgDuration cannot. No
     * duration field gets empty operators.
     */
    private fun buildDurationSpec(
        key: CanonicalFilterFieldKey,
        defaultOperator: CanonicalFilterOperator,
        includeLength: Boolean,
    ): CanonicalFilterFieldSpec {
        val operators = mutableListOf<CanonicalOperatorSpec>()
        if (includeLength) {
            operators += CanonicalOperatorSpec(CanonicalFilterOperator.Length, FilterInputShape.CheckboxList, FilterValueType.DurationRules)
        }
        operators += listOf(
            CanonicalOperatorSpec(CanonicalFilterOperator.Equals, FilterInputShape.TimeInput, FilterValueType.Duration),
            CanonicalOperatorSpec(CanonicalFilterOperator.NotEquals, FilterInputShape.TimeInput, FilterValueType.Duration),
            CanonicalOperatorSpec(CanonicalFilterOperator.GreaterThan, FilterInputShape.TimeInput, FilterValueType.Duration),
            CanonicalOperatorSpec(CanonicalFilterOperator.GreaterOrEqual, FilterInputShape.TimeInput, FilterValueType.Duration),
            CanonicalOperatorSpec(CanonicalFilterOperator.LessThan, FilterInputShape.TimeInput, FilterValueType.Duration),
            CanonicalOperatorSpec(CanonicalFilterOperator.LessOrEqual, FilterInputShape.TimeInput, FilterValueType.Duration),
            CanonicalOperatorSpec(CanonicalFilterOperator.Between, FilterInputShape.TimeRange, FilterValueType.DurationRange),
        )
        return CanonicalFilterFieldSpec(key, defaultOperator, operators)
    }

    /**
     * Offers eight date operators and a fixed default of Within, which is the relative-date
     * operator. includeEmpty only controls the trailing IsEmpty/IsNotEmpty pair.
     */
    private fun buildDateSpec(key: CanonicalFilterFieldKey, includeEmpty: Boolean): CanonicalFilterFieldSpec {
        val operators = mutableListOf(
            CanonicalOperatorSpec(CanonicalFilterOperator.On, FilterInputShape.DateInput, FilterValueType.Date),
            CanonicalOperatorSpec(CanonicalFilterOperator.NotOn, FilterInputShape.DateInput, FilterValueType.Date),
            CanonicalOperatorSpec(CanonicalFilterOperator.Before, FilterInputShape.DateInput, FilterValueType.Date),
            CanonicalOperatorSpec(CanonicalFilterOperator.OnOrBefore, FilterInputShape.DateInput, FilterValueType.Date),
            CanonicalOperatorSpec(CanonicalFilterOperator.After, FilterInputShape.DateInput, FilterValueType.Date),
            CanonicalOperatorSpec(CanonicalFilterOperator.OnOrAfter, FilterInputShape.DateInput, FilterValueType.Date),
            CanonicalOperatorSpec(CanonicalFilterOperator.Between, FilterInputShape.DateRange, FilterValueType.DateRange),
            CanonicalOperatorSpec(CanonicalFilterOperator.Within, FilterInputShape.RelativeDate, FilterValueType.RelativeDate),
        )
        if (includeEmpty) operators += emptyOperatorSpecs()
        return CanonicalFilterFieldSpec(key, CanonicalFilterOperator.Within, operators)
    }

    /**
     * Is picks one value while IsNot picks several, both as ValueList. Only the Lists catalog
     * includes this field.
     */
    private fun buildTypeSpec(): CanonicalFilterFieldSpec {
        return CanonicalFilterFieldSpec(
            key = CanonicalFilterFieldKey.Type,
            defaultOperator = CanonicalFilterOperator.Is,
            operators = listOf(
                CanonicalOperatorSpec(CanonicalFilterOperator.Is, FilterInputShape.SingleSelect, FilterValueType.ValueList),
                CanonicalOperatorSpec(CanonicalFilterOperator.IsNot, FilterInputShape.MultiSelect, FilterValueType.ValueList),
            ),
        )
    }

    /**
     * The three operators are mutually exclusive visibility modes that take no value, and
     * visible-only is the starting state. Both catalogs put this spec last.
     */
    private fun buildShowHiddenSpec(): CanonicalFilterFieldSpec {
        return CanonicalFilterFieldSpec(
            key = CanonicalFilterFieldKey.ShowHiddenTracks,
            defaultOperator = CanonicalFilterOperator.ShowVisibleOnly,
            operators = listOf(
                CanonicalOperatorSpec(CanonicalFilterOperator.ShowVisibleOnly, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
                CanonicalOperatorSpec(CanonicalFilterOperator.ShowHiddenOnly, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
                CanonicalOperatorSpec(CanonicalFilterOperator.ShowAll, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
            ),
        )
    }

    /**
     * Stands for a boolean field as two operators that need no input. Every caller passes Yes as
     * the default.
     */
    private fun buildYesNoSpec(
        key: CanonicalFilterFieldKey,
        defaultOperator: CanonicalFilterOperator,
    ): CanonicalFilterFieldSpec {
        return CanonicalFilterFieldSpec(
            key = key,
            defaultOperator = defaultOperator,
            operators = listOf(
                CanonicalOperatorSpec(CanonicalFilterOperator.Yes, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
                CanonicalOperatorSpec(CanonicalFilterOperator.No, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
            ),
        )
    }

    /**
     * Returns a new two-element list on each call; callers append it with += to their mutable
     * operator lists, always as the last operators of the field.
     */
    private fun emptyOperatorSpecs(): List<CanonicalOperatorSpec> = listOf(
        CanonicalOperatorSpec(CanonicalFilterOperator.IsEmpty, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
        CanonicalOperatorSpec(CanonicalFilterOperator.IsNotEmpty, FilterInputShape.OperatorOnly, FilterValueType.NoValue),
    )
}
