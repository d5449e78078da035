package license;

/**
 * Stand-in: the licence's key decoding is hidden by its maker and is not written here.
 * It decodes nothing, so every activation code is refused and the install stays in trial mode.
 */
final class KeyDecoder
{
	private KeyDecoder()
	{
	}

	/**
	 * Returns null for every code, so no activation code ever decodes.
	 */
	static String decode(String code)
	{
		return null;
	}
}
