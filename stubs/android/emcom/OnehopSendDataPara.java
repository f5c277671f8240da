// Stand-in for the vendor framework's android.emcom.OnehopSendDataPara (one message sent over the
// one-hop link).
package android.emcom;

public class OnehopSendDataPara {
    public String deviceId;
    public String moduleName;
    public byte[] data;
    public int len;
    public int type;
    public boolean encrypt;
    public boolean hasContinue;
}
