package callfilter.app.services

import kotlinx.coroutines.CancellationException

/** Ends the screening handler chain once a response has been sent; a cancellation, so it ends quietly. */
class StopScreeningException : CancellationException("screening stopped")
