package com.rentatix.rentatix.actions;

import com.rentatix.aurasmasdk.util.BasicCouchObject;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.network.HttpRequest;
import com.rentatix.rentatix.network.RequestCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An action whose one call goes through the session (SessionManager) and answers JSON: the subclass makes
 * the request and reads its result from the answer.
 */
abstract class SessionJsonAction<T> extends DataManagerAction<T> implements RequestCallback<JSONObject> {

    DataManager dataManager;

    SessionJsonAction(ResultListener<T> listener) {
        super(listener);
    }

    /**
     * The request, with its parameters.
     */
    abstract HttpRequest request();

    /**
     * The action's result, read from the server's answer.
     */
    abstract T result(JSONObject answer) throws Exception;

    @Override
    protected void run(DataManager dataManager) {
        this.dataManager = dataManager;
        HttpRequest request = request();
        request.setResponseHandler(this);
        dataManager.getSessionManager().addRequest(nextRequestId(), request);
    }

    @Override
    public final void onResult(JSONObject answer) {
        try {
            finish(result(answer), null);
        } catch (Exception e) {
            finish(null, e);
        }
    }

    @Override
    public final void onError(Exception error) {
        finish(null, error);
    }

    /**
     * The ids and revisions of a list's results.
     */
    static List<BasicCouchObject> idRevs(JSONArray results) throws JSONException {
        List<BasicCouchObject> idRevs = new ArrayList<BasicCouchObject>(results.length());
        for (int i = 0; i < results.length(); i++) {
            idRevs.add(new BasicCouchObject(results.getJSONObject(i).getString("id"), results.getJSONObject(i).getString("rev")));
        }
        return idRevs;
    }

    /**
     * The documents of a list's results, as the main SDK reads them.
     */
    static <D> List<D> docs(JSONArray results, Class<D> type) throws Exception {
        List<D> docs = new ArrayList<D>(results.length());
        for (int i = 0; i < results.length(); i++) {
            docs.add(DataManager.getInstance().getObjectMapper().readValue(
                    results.getJSONObject(i).getJSONObject("doc").toString(), type));
        }
        return docs;
    }
}
