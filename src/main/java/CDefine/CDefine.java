package CDefine;

/**
 * The app's global defines. Load calls init() on every launch; there is nothing to set up yet.
 */
public class CDefine
{
	public static void init()
	{
	}
}
