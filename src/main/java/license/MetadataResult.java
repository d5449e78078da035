package license;

/**
 * The answer of a MetadataWriter step: "correcto", "ficheroAbierto" or an error text.
 */
public final class MetadataResult
{
	private final String status;

	/**
	 * The status is kept as given, null included; nothing checks it.
	 */
	public MetadataResult(String status)
	{
		this.status = status;
	}

	public String getStatus()
	{
		return this.status;
	}
}
