package license;

public final class MetadataResult
{
	public String getStatus()
	{
		throw new UnsupportedOperationException("Export metadata to Excel");
	}
}
