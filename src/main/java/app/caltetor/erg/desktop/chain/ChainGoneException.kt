package app.caltetor.erg.desktop.chain

/**
 * The chain can not continue with the full field.
 *
 * [noDevice] = an erg wasn't present when the chain connected.
 */
public class ChainGoneException(
    message: String?,
    cause: Throwable? = null,
    public val noDevice: Boolean = false,
) : Exception(message, cause)
