package icbc.cmis.operation;

import com.icbc.cte.services.dsr.base.DsrGateConnection;
import com.icbc.cte.services.dsr.base.DsrMessage;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the CMIS operation base class (icbc.cmis.operation.CmisOperation), which cannot be
 * had here. callDSR sends the transaction to the DSR gateway as a fixed header (area code in the
 * first 6 bytes, transaction name in the next 6) followed by the body, and returns the answer.
 */
public class CmisOperation {

    private final DsrGateConnection connection = new DsrGateConnection();

    public String callDSR(String tranName, String areaCode, String body) {
        String message = String.format("%-6.6s%-6.6s", areaCode, tranName) + body;
        DsrMessage request = new DsrMessage();
        request.setContent(message.getBytes(StandardCharsets.UTF_8));
        DsrMessage response = connection.sendAndReceive(request);
        return new String(response.getContent(), StandardCharsets.UTF_8);
    }
}
