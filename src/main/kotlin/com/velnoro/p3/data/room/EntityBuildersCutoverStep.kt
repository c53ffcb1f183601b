/*
 * Runs the cutover coordinator's read-mode resolution through the facade as one suspending call.
 */
package com.velnoro.p3.data.room

@JvmInline
internal value class EntityBuildersCutoverStep(
    private val facade: TangleRepositoryFacade,
) {
    suspend operator fun invoke() {
        facade.cutoverCoordinator.resolveReadMode()
    }
}
