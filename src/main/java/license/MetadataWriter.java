package license;

import java.io.IOException;
import java.text.ParseException;

import model.MetadataInfo;

public final class MetadataWriter
{
	public MetadataResult open(String file)
	{
		throw new UnsupportedOperationException("Export metadata to Excel");
	}

	public MetadataResult writeRow(MetadataInfo metadataInfo, String path) throws ParseException
	{
		throw new UnsupportedOperationException("Export metadata to Excel");
	}

	public void close() throws IOException
	{
		throw new UnsupportedOperationException("Export metadata to Excel");
	}
}
