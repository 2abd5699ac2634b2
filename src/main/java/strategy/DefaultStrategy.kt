package strategy

/** The strategy used when a platform offers no other. */
open class DefaultStrategy : Strategy
