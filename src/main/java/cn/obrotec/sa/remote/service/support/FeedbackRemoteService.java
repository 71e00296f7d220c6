/*
 * Lists feedback entries page by page and creates new feedback records, wrapping each HTTP reply
 * in a Response for the caller. list sends start and limit as GET parameters and parses a generic
 * Page of FeedbackDTO. create posts a JSON body and returns the new record's _id. uploadImage
 * chains both steps: it first creates an "image" feedback record, then passes that id and the file
 * name to the upload service's uploadFeedback, which reports to the caller. Body parse errors
 * report 400, and transport errors report 404 with the server message when that message parses.
 */
package cn.obrotec.sa.remote.service.support;

import cn.obrotec.sa.Constants;
import cn.obrotec.sa.dto.ErrorDTO;
import cn.obrotec.sa.dto.support.FeedbackDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.QiniuRemoteService;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.http.AscHttp;
import cn.obrotec.sa.util.http.AsyncCallBack;
import cn.obrotec.sa.util.http.Params;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class FeedbackRemoteService {

	private static FeedbackRemoteService instance;
	public static final String LIST = "http://api.example/ass/message/queryall";//问题反馈列表
	public static final String CREATE = "http://api.example/ass/message/add";//创建问题反馈

	public static FeedbackRemoteService getInstance() {
		if (instance == null) {
			instance = new FeedbackRemoteService();
		}
		return instance;
	}

	/**
	 * start and limit are converted to decimal strings, for example 20 and 10 become "20" and
	 * "10"; no range check is done here.
	 */
	public void list(int start, int limit, final AsyncCallBack<Response<Page<FeedbackDTO>>> callback) {
		Params params = new Params();
		params.put("start", start+"");
		params.put("limit", limit+"");
		AscHttp.me().get(LIST, params, new AsyncCallBack<String>() {
			@Override
			public void onStart() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				if (callback != null) {
					try {
						// A TypeToken is needed because Page is generic: passing Page.class would
						// lose the FeedbackDTO element type, and Gson would fill the items with
						// generic maps.
						Type type = new TypeToken<Page<FeedbackDTO>>() {
						}.getType();
						Page<FeedbackDTO> page = Constants.GSON_SDF.fromJson(res, type);
						Response<Page<FeedbackDTO>> response = new Response<Page<FeedbackDTO>>();
						response.setData(page);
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
				if (callback != null) {
					try {
						ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
						callback.onFailure(null, 404, errorDTO.getMessage());
					} catch (Exception e) {
						callback.onFailure(null, 404, "请检查网络连接");
					}

				}
			}
		});
	}
	
	/**
	 * type is always sent; content is added only when StringUtil.isNotEmpty accepts it.
	 */
	public void create(String type,String content,final AsyncCallBack<Response<String>> callback) {
		JsonObject jo=new JsonObject();
		jo.addProperty("type", type);
		if(StringUtil.isNotEmpty(content)){
			jo.addProperty("content", content);
		}
		AscHttp.me().post(CREATE,jo, new AsyncCallBack<String>() {
			@Override
			public void onStart() {
				if (callback != null) {
					callback.onStart();
				}
			}

			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				if (callback != null) {
					try {
						// The reply must be a JSON object with an _id field holding a string; a
						// non-object body or a missing _id throws and is reported as 400.
						String feedbackId=((JsonObject) new JsonParser().parse(res)).get("_id").getAsString();
						Response<String> response = new Response<String>();
						response.setData(feedbackId);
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
				if (callback != null) {
					try {
						ErrorDTO errorDTO = Constants.GSON_SDF.fromJson(strMsg, ErrorDTO.class);
						callback.onFailure(null, 404, errorDTO.getMessage());
					} catch (Exception e) {
						callback.onFailure(null, 404, "请检查网络连接");
					}

				}
			}
		});
	}
	
	/**
	 * Two steps: the feedback record must exist first, because its id is passed to uploadFeedback
	 * together with fileName.
	 */
	public void uploadImage(final String fileName,final AsyncCallBack<Response<String>> callback){
		create("image", "", new AsyncCallBack<Response<String>>() {
			@Override
			public void onSuccess(Response<String> response) {
				super.onSuccess(response);
				// This step's success is not forwarded to callback; the caller hears only from
				// uploadFeedback, and the caller's onStart is never called from create here.
				QiniuRemoteService.getInstance().uploadFeedback(fileName,response.getData(), callback);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// Requires a non-null callback; the server's message is replaced by a fixed text
				// saying the image upload failed.
				callback.onFailure(null, 404, "上传图片失败");
			}
		});
	}
}
