package license;

/**
 * Stand-in: the licence's cipher is hidden by its maker and is not written here.
 * It refuses every code, so the install stays in trial mode.
 */
final class MacCipher
{
	MacCipher(String key)
	{
	}

	/**
	 * Always throws, whatever the code, and the key passed in is not kept.
	 */
	String decrypt(String code)
	{
		throw new IllegalStateException("Licence code refused");
	}
}
