package license;

import org.apache.commons.io.monitor.FileAlterationMonitor;

import model.MetadataInfo;

public final class MetadataTable
{
	public FileAlterationMonitor monitor;

	public MetadataTable(String[][] rows, MetadataInfo metadataInfo) throws Exception
	{
		throw new UnsupportedOperationException("Watched folders and sync.properties");
	}
}
