/*
 * Runs one of two page-loading steps chosen by kind. Kind 1 returns a stored page wrapped in
 * PageLoaded, or fetches the page when nothing is stored. Any other kind loads the page at
 * pageIndex and returns Unit.
 */
package unnamed

class PageLoadContinuation(private val kind: Int, private val repository: PageRepository, private val pageIndex: Int) {
    /**
     * Selects kind 1 with page index 0.
     */
    constructor(repository: PageRepository) : this(1, repository, 0)

    suspend operator fun invoke(requestedIndex: Int = pageIndex): Any? {
        return when (kind) {
            1 -> {
                val stored = repository.loadStored()
                if (stored != null) {
                    // Only cache the page if it is still the most recently requested one
                    if (repository.loader.latestRequest.get() == requestedIndex) {
                        repository.cache.put(requestedIndex, stored)
                    }
                    PageLoaded(stored)
                } else {
                    // When nothing is stored, the page is fetched and nothing is cached here.
                    PageRepository.fetchPage(repository)
                }
            }
            else -> {
                repository.loadPage(pageIndex)
                Unit
            }
        }
    }
}
