package strategy

/** What [app.errors.suppressed.SuppressedExceptionAdder.createStrategy] hands out. */
interface Strategy
