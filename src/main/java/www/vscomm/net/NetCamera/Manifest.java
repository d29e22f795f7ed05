/*
 * Holds custom permission name strings as constants, nested as Manifest.permission in the same
 * shape as the platform class, so code can refer to them as Manifest.permission.NAME.
 */
package www.vscomm.net.NetCamera;

public final class Manifest
{
    public static final class permission
    {
        public static final String PUSH_WRITE_PROVIDER = "www.vscomm.net.hsnet.permission.PUSH_WRITE_PROVIDER";
        public static final String MIPUSH_RECEIVE = "www.vscomm.net.hsnet.permission.MIPUSH_RECEIVE" ;
        public static final String PROCESS_PUSH_MSG = "www.vscomm.net.hsnet.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "www.vscomm.net.hsnet.permission.PUSH_PROVIDER";
        public static final String MESSAGE = "www.vscomm.net.hsnet.push.permission.MESSAGE";
        public static final String C2D_MESSAGE = "www.vscomm.net.hsnet.permission.C2D_MESSAGE";
    }
}
