package icbc.cmis.FG;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the CMIS loan DAO (icbc.cmis.FG.FG_LoanOperateDAO), which cannot be had here. It
 * answers from a map instead of the loan tables; saveLilv changes what queryLilvInfo answers.
 */
public class FG_LoanOperateDAO {

    private static final Map<String, String> RATES = new ConcurrentHashMap<>();

    public Map<String, Object> queryLilvInfo(String loanNo) {
        Map<String, Object> row = new HashMap<>();
        row.put("loanNo", loanNo);
        row.put("lilv", RATES.getOrDefault(loanNo, "4.35"));
        return row;
    }

    public void saveLilv(String loanNo, String lilv) {
        RATES.put(loanNo, lilv);
    }
}
