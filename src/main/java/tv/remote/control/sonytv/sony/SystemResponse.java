/*
 * Parses the system service's JSON answer with Gson into nested result lists.
 */
package tv.remote.control.sonytv.sony;

import com.google.gson.Gson;

import java.util.List;

/**
 * The system service's answer, e.g. {"result":[[{"option":"WOL","value":"…"}]],"id":19}.
 */
public class SystemResponse {

    /**
     * Gson fills this private field by reflection. The list of lists matches the doubled brackets
     * of the result array.
     */
    private List<List<Result>> result;

    public static SystemResponse create(String json) {
        return new Gson().fromJson(json, SystemResponse.class);
    }

    public List<List<Result>> getResult() {
        return result;
    }
}
