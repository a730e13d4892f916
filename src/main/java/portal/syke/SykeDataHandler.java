package portal.syke;

import portal.bed.DatabaseHandler;

/**
 * DatabaseHandler with the account of portal.smhi2.getDasStations, since /getSykeDataForDas
 * passes none.
 */
public class SykeDataHandler extends DatabaseHandler
{
	public SykeDataHandler()
	{
		setAccount("DB_USERNAME", "DB_PASSWORD");
	}
}
