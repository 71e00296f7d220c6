/*
 * Sends a customer's insurance record to the server and fetches a customer's insurance list. add
 * builds a JSON body from the Insurance and its customer, posts it and returns the new id. view
 * fetches by the customer's remote id and hands back the raw response body as a string for the
 * caller to parse.
 */
package cn.obrotec.sa.remote.service.contact;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dao.Insurance;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.util.XLog;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class InsuranceRemoteService {

  public static final String ADD = "https://admin.server.example/"+"ass/assurance/add";
  public static final String VIEW = "https://admin.server.example/"+"ass/assurance/query/:customerId";

  private static InsuranceRemoteService instance;

  public static InsuranceRemoteService getInstance(){
    if(instance == null) instance = new InsuranceRemoteService();
    return instance;
  }

  /**
   * The insurance's customer must be non-null, since its remote id and car number are read
   * directly. Premium, company and end date are sent only when set, under buyPrice, buyFrom and
   * expireOn.
   */
  public void add(final Insurance insurance,final AsyncCallBack<Response<String>> callback){
    JsonObject jo = new JsonObject();
    jo.addProperty("customerId",insurance.getCustomer().getRemoteId());
    jo.addProperty("carNo",insurance.getCustomer().getCarNumber());
    if(insurance.getInsuranceEndOn()!=null)jo.addProperty("expireOn",insurance.getInsuranceEndOn().getTime());
    if(insurance.getPremium()!=null) jo.addProperty("buyPrice",insurance.getPremium());
    if(insurance.getInsuranceCompany()!=null) jo.addProperty("buyFrom",insurance.getInsuranceCompany());
    AscHttp.me().post(ADD,jo,new AsyncCallBack<String>(){
      @Override
      public void onStart() {
        if(callback!=null) callback.onStart();
      }

      @Override
      public void onSuccess(String res) {
        super.onSuccess(res);
        if(callback!=null){
          try{
            JsonObject jo = (JsonObject) new JsonParser().parse(res);
            Response<String> response = new Response<String>();
            // The body must be a JSON object with an id member; otherwise the caller gets code
            // 400.
            response.setData(jo.get("id").getAsString());
            response.setState(200);
            callback.onSuccess(response);
          } catch (Exception e) {
            callback.onFailure(null,400, "请检查网络连接");
          }
        }
      }

      @Override
      public void onFailure(Throwable t, int errorNo, String strMsg) {
        // Unlike view, failures pass the original throwable, error code and message straight
        // through, without parsing an ErrorDTO.
        super.onFailure(t, errorNo, strMsg);
        if(callback!=null) callback.onFailure(t, errorNo, strMsg);
      }
    });
  }

  public void view(int limit, String remoteId, final AsyncCallBack<Response<String>> callback) {
    Params params = new Params();
    // Only limit goes in the query, with no start offset. remoteId fills the path placeholder, so
    // it must be non-null.
    params.put("limit", limit + "");
    AscHttp.me().get(VIEW.replace(":customerId", remoteId), params, new AsyncCallBack<String>() {
      @Override
      public void onStart() {
        if (callback != null) callback.onStart();
      }

      @Override
      public void onSuccess(String res) {
        XLog.d("InsuranceRemoteService.view:"+res);
        super.onSuccess(res);
        if (callback != null) {
          try {
            Response<String> response = new Response<String>();
            // The body is handed back unparsed for the caller to decode.
            response.setData(res);
            response.setState(200);
            callback.onSuccess(response);
          } catch (Exception e) {
            callback.onFailure(null, 400, "请检查网络连接");
          }
        }
      }

      @Override
      public void onFailure(Throwable t, int errorNo, String strMsg) {
        super.onFailure(t, errorNo, strMsg);
        if (callback == null) return;
        try {
          // The server's ErrorDTO message is forwarded with code 404, or the generic message if it
          // cannot be read.
          ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
          callback.onFailure(null, 404, errorDTO.getMessage());
        } catch (Exception e) {
          callback.onFailure(null, 404, "请检查网络连接");
        }
      }
    });
  }

}
