/*
 * Requests an ad for a zone over HTTP, parses the JSON answer into WebServiceDO objects and
 * reports failures, with a few device and tracking helpers alongside. AdRequest.execute waits for
 * the advertising id, moves to the main thread, builds the request URL from
 * WebServiceDO.SERVER_URL, the zone value and device parameters, and starts a webserviceConnect
 * task. That task reads the body on a background thread. Its onPostExecute hands the text to a
 * listener that AdRequest installs, which parses it with parserAd or parserThirdParty and passes
 * the result to the caller's AdManageListener. Problems reach the caller as error URLs formatted
 * from WebServiceDO.SERVER_Error_URL, and several paths also post a stack trace through
 * sendException, which runs its own background POST.
 */
package com.velvozo.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.bluekai.sdk.BlueKai;
import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.ad.Listener.AdvertisingCallback;

import java.io.BufferedReader;
import java.math.BigInteger;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state (z, adID, p_Value) matters only to parserThirdParty and the exception reports it
 * sends. The static parts can be used without an instance.
 */
public class AdManage {
	
	/**
	 * setZoneId and setAdid store whatever they get, null included. Only setP_Value ignores null.
	 */
	private String z = "0";
	private String adID = "0";
	private String p_Value = "0";
    
    /**
     * Assigned only by sendBluekai. It stays null until that method runs.
     */
    private BlueKai blueKai;
	
	public void setZoneId(String _zid){
		z = _zid;
	}
	public void setAdid(String _adid){
		adID = _adid;
	}
    public void setP_Value(String _p_value){
        // A null keeps the previous value, which starts as "0".
        if(_p_value==null)return;
        p_Value = _p_value;
    }
	
	/**
	 * An AsyncTask that fetches one URL and returns its body as text. Status and exception cases
	 * are turned into marker strings or error-URL callbacks on mAdManageListener. Each instance
	 * can be executed only once, so AdRequest builds a new one per request.
	 */
	public static class webserviceConnect extends AsyncTask<String, Void, String>{
		public Context context;
    	AdManageListener mAdManageListener;
        /**
         * Static, so it holds the last result of any webserviceConnect task, not just this one.
         */
        public static String jsonValue;
        private AsyncTask mMyTask;
        /**
         * Used only to label exception reports. An empty value is replaced by "0" before sending.
         */
        private String z = "0";
    	private String adID = "0";
        
        public webserviceConnect(Context _context) {
            context=_context;
        }
		
        /**
         * Returns the body for a 200 response and "" for any other status or an empty URL. It
         * returns "end" after an IOException and "error" or "error1" after any other caught
         * exception. onPostExecute decides what to do from these values.
         */
        @Override
        protected String doInBackground(String... params) {
        	HttpURLConnection urlConnection=null;
            StringBuilder result = new StringBuilder();
        	// Records how far the request got before an exception and is sent as lineNum. For
        	// example, a timeout inside connect() reports 3, while one inside getResponseCode()
        	// reports 4.
        	int line_Number = 0; 
        	// Stays -1 unless the response code was read, so an exception raised before that step
        	// reports statusCode=-1.
        	int statusCode = -1;
            try {
            	
            	// No network call is made here. The "" result makes onPostExecute report error
            	// code "1".
            	if(params[0]==null || params[0].length() < 1){
            		return "";
            	}
            	URL url = new URL(params[0]);
            	
            	
            	line_Number = 1;
            	
                // create the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                line_Number = 2;
                urlConnection.setDoInput(true);
                // Both limits are 3000 ms. Going over either one throws SocketTimeoutException,
                // which has its own catch branch below.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);
                
                line_Number = 3;
                urlConnection.connect();
        		line_Number = 4;
        		statusCode = urlConnection.getResponseCode();
        		line_Number = 5;
        		// Only a 200 response reads a body. Codes 201 to 399 fall through with an empty
        		// result and no report here, so onPostExecute later reports them as "1".
        		if(statusCode == HttpURLConnection.HTTP_OK)
                {
                	InputStream is = urlConnection.getInputStream();
                    // readLine drops line breaks and the lines are joined with no separator, so
                    // "{\"a\":" then "1}" become "{\"a\":1}". Decoding uses the platform default
                    // charset.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                }
        		else if(statusCode >= HttpURLConnection.HTTP_BAD_REQUEST && statusCode <HttpURLConnection.HTTP_INTERNAL_ERROR)
                {
        			String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "4")+"&statusCode="+statusCode;
		        	if(mAdManageListener!=null){
		            	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		            }	
                }
        		else if(statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)
                {
        			String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "5")+"&statusCode="+statusCode;
		        	if(mAdManageListener!=null){
		            	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		            }	
                }
        		
            }catch (SSLHandshakeException e){
            	// The catch value says whether any body had been read. "error" means none;
            	// "error1" means the stream failed partway, and the partial body is discarded.
            	// SSLHandshakeException and the other IOException subclasses must be caught before
            	// IOException, or Java rejects the later branch as unreachable.
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	String exceptionName = "SSLHandshake";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
            	// Empty labels become "0" so the report path has no empty segment.
            	if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                // The stack trace is printed into a CharArrayWriter to get it as a String for the
                // report body.
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	// The error URL goes to the listener after the report is queued. The report runs
            	// on its own task and does not delay this one.
            	setSendException(this.z,this.adID,s,exceptionName);//---return exception to our storage---//
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }	
            }catch (IllegalStateException e) {
            	// IllegalStateException is a RuntimeException, so it needs its own branch before
            	// the RuntimeException catch to be labelled "IllegalState".
            	e.printStackTrace();
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	String exceptionName = "IllegalState";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
            	
            	if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	setSendException(this.z,this.adID,s,exceptionName);//---return exception to our storage---//
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            }catch (SocketTimeoutException e) {
                // A timeout is reported to the listener only. No setSendException call is made in
                // this branch.
                if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	String exceptionName = "SocketTimeout";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
                if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            }catch (SecurityException e) {
            	// SecurityException also extends RuntimeException and is therefore listed before
            	// that catch.
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	String exceptionName = "Security";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
            	
            	if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	setSendException(this.z,this.adID,s,exceptionName);//---return exception to our storage---//
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            }catch (ProtocolException e) {
            	// Protocol errors are reported only through the listener, as with timeouts.
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	String exceptionName = "Protocol";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
                if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            }catch (HttpRetryException e) {
            	// HttpRetryException is another IOException subclass. It is reported both to
            	// storage and to the listener.
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	String exceptionName = "HttpRetry";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
            	
            	if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	setSendException(this.z,this.adID,s,exceptionName);//---return exception to our storage---//
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            }catch (RuntimeException e) {
            	// This catches runtime exceptions not handled above, such as a call with no
            	// arguments, where params[0] throws. Only the listener is told.
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	String exceptionName = "Runtime";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
            	if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            }catch (IOException e) {
            	// Any remaining IOException, including a MalformedURLException from new URL, ends
            	// here. It returns "end" right away, and the finally block still disconnects.
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
                if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
                String exceptionName = "IO";
                setSendException(this.z,this.adID,s,exceptionName);//---return exception to our storage---//
                String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
                
                if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            	return "end";
            }catch (Exception e) {
            	// This catches whatever the earlier branches did not.
            	if(result.length()==0)
            		result.append("error");
            	else{
            		result.setLength(0);
            		result.append("error1");
            	}
            	
            	String exceptionName = "Exception";
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "6")+"&statusCode="+statusCode+"&catch="+result.toString()+"&lineNum="+line_Number+"&exception="+exceptionName;
            	
            	
            	
            	if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	setSendException(this.z,this.adID,s,exceptionName);//---return exception to our storage---//
            	if(mAdManageListener!=null){
		        	mAdManageListener.getOnRequestErrorURL(strErrorURL);
		        }
            }finally {
            	// This runs on every exit, including the early "end" return, so the connection is
            	// always released once opened.
            	if(urlConnection != null) {
            		urlConnection.disconnect();
                }
            }
            
            return result.toString() ;
        }
        
        
        @Override
        protected void onPostExecute(String result) {
            // The static value is overwritten before any check, so "" and "end" replace the
            // previous answer as well.
            jsonValue=result;
            
            // An empty result covers an empty URL, a non-200 status and a 200 with an empty body.
            // All three are reported with "1".
            if(result.equals("") || result==null){
            	String strErrorURL = MessageFormat.format(WebServiceDO.SERVER_Error_URL, "0", "1");
            	if(mAdManageListener!=null){
	            	mAdManageListener.getOnRequestErrorURL(strErrorURL);
	            }
            }
            else if(!result.equals("end")){
	            // "end" marks the IOException path, which has already reported its error, so
	            // nothing more is passed on.
	            if(mAdManageListener!=null){
	            	mAdManageListener.getJsonObj(result);
	            }
            }
        }
        public void setOnAdManageLoaded(AdManageListener Linstener){
    		this.mAdManageListener = Linstener;
    	}
        public void setZoneId(String _zid){
    		z = _zid;
    	}
    	public void setAdid(String _adid){
    		adID = _adid;
    	}
    	
    	/**
    	 * Creates a new AdManage only to reach the instance method sendException. That method uses
    	 * only its parameters, so the new object's fields do not matter.
    	 */
    	public void setSendException(String z,String adid,String exception,String apiName){
    		AdManage mAdManage=new AdManage();
    		mAdManage.sendException(z,adid,exception,apiName);
    	}
	}
	
	/**
	 * Fires one GET at a URL and returns its status code, or 0 when the URL is empty or the
	 * request throws. The response body is never read.
	 */
	public static class feebackURL extends AsyncTask<String, Integer, Integer> {
		private String z = "0";
    	private String adID = "0";
		
		@Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... params) {
        	HttpURLConnection urlConnection=null;
        	int statusCode = -1;
            try {
            	// 0 stands for "no status" throughout this task.
            	if(params[0]==null || params[0].length() < 1){
            		return 0;
            	}
            	URL url = new URL(params[0]);

                // create the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                // Sends the platform's http.agent system property as the User-Agent.
                urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
                urlConnection.connect();
            	
        		statusCode = urlConnection.getResponseCode();
        		// The finally block below still disconnects after this return.
        		return statusCode;
        		
            }catch (IOException e) {
				// After reporting, control falls through to return 0.
				if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
            	setSendException(this.z,this.adID,s,"IOException");//---return exception to our storage---//
    		}catch (Exception e) {
    			// Other exceptions are labelled "Exception" in the report.
    			if(this.z.length() < 1)this.z = "0";
                if(this.adID.length() < 1)this.adID = "0";
                CharArrayWriter cw = new CharArrayWriter();
                PrintWriter w = new PrintWriter( cw );
                e.printStackTrace( w );
                w.close();
                String s = cw.toString();
                setSendException(this.z,this.adID,s,"Exception");//---return exception to our storage---//
    		}finally 
    		{
    			if(urlConnection != null)                  
    			{
    				urlConnection.disconnect();
    			}
    		}
            return 0;
        }

        @Override
        protected void onPostExecute(Integer value) {
        	if(value==HttpURLConnection.HTTP_OK || (value >= HttpURLConnection.HTTP_BAD_REQUEST && value <HttpURLConnection.HTTP_INTERNAL_ERROR) || value >= HttpURLConnection.HTTP_INTERNAL_ERROR){
        	    
        	}
        }
        
        public void setZoneId(String _zid){
    		z = _zid;
    	}
    	public void setAdid(String _adid){
    		adID = _adid;
    	}
    	
        /**
         * Same throwaway-instance pattern as in webserviceConnect.
         */
        public void setSendException(String z,String adid,String exception,String apiName){
    		AdManage mAdManage=new AdManage();
    		mAdManage.sendException(z,adid,exception,apiName);
    	}		 
    }
	
	/**
	 * An ad request by zone for the views that take the parsed ad. execute() looks up the
	 * advertising id, then asks the ad server for the zone's ad and hands it, parsed, with that id
	 * to getJsonObj(ResultDO, String). webserviceConnect(url, 2) fetches a third-party tracking list
	 * for getThirdPartyJsonObj. A failed request goes to getOnRequestErrorURL.
	 */
	public static class AdRequest {
		/**
		 * Static, so it keeps the last ad answer across all instances.
		 */
		public static String jsonValue;
		/**
		 * Used to look up the advertising id, to gather device parameters and to create each
		 * webserviceConnect task.
		 */
		private final Context context;
		private AdManageListener mAdManageListener;
		/**
		 * Appended directly after WebServiceDO.SERVER_URL when the ad URL is built.
		 */
		private String z = "0";
		private String adID = "0";
		/**
		 * Passed only to the AdManage that parses third-party answers, so it appears in that
		 * parser's exception reports.
		 */
		private String p_Value = "0";

		public AdRequest(Context _context) {
			context = _context;
		}

		public void setZoneId(String _zid) {
			z = _zid;
		}

		public void setValue_p(String _p_value) {
			if (_p_value == null) return;
			p_Value = _p_value;
		}

		public void setOnAdManageLoaded(AdManageListener Linstener) {
			this.mAdManageListener = Linstener;
		}

		/**
		 * Runs on the main thread; the request starts there once the advertising id is known ("0"
		 * without Play services).
		 */
		public void execute() {
			// The advertising id callback may arrive off the main thread. Android requires
			// AsyncTask.execute on the UI thread, so the request is posted back to the main
			// looper.
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			UserInfo.getAdvertisingId(context, new AdvertisingCallback() {
				@Override
				public void result(final String advertisingId) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							// adID must be set before the URL is built, because getConnParameter
							// reads it. A null id becomes "0".
							adID = advertisingId == null ? "0" : advertisingId;
							// The URL is SERVER_URL, then the zone value, then the parameter
							// string that starts with "&adid=".
							webserviceConnect(WebServiceDO.SERVER_URL + z + getConnParameter(), 1);
						}
					});
				}
			});
		}

		/**
		 * type 1 takes the answer as an ad, type 2 as a third-party tracking list.
		 */
		public void webserviceConnect(String url, final int type) {
			// A fresh task per call, since an AsyncTask can run only once.
			webserviceConnect task = new webserviceConnect(context);
			// The current z and adID are copied now, so later changes to this AdRequest do not
			// affect a task already started.
			task.setZoneId(z);
			task.setAdid(adID);
			task.setOnAdManageLoaded(new AdManageListener() {
				@Override
				public void getJsonObj(String result) {
					// With no listener, a successful answer is dropped and not parsed.
					if (mAdManageListener == null) return;
					if (type == 1) {
						// Only ad answers update AdRequest.jsonValue. Third-party lists leave it
						// unchanged.
						jsonValue = result;
						// parserAd returns null for text that is not a JSON object, such as the
						// "error" marker, and the listener receives that null.
						mAdManageListener.getJsonObj(parserAd(result), adID);
					} else {
						// parserThirdParty is an instance method that reads z, adID and p_Value
						// for its exception report, so those are set on a new AdManage first.
						AdManage manage = new AdManage();
						manage.setZoneId(z);
						manage.setAdid(adID);
						manage.setP_Value(p_Value);
						mAdManageListener.getThirdPartyJsonObj(manage.parserThirdParty(result));
					}
				}

				@Override
				public void getOnRequestErrorURL(String url) {
					if (mAdManageListener != null) {
						mAdManageListener.getOnRequestErrorURL(url);
					}
				}
			});
			task.execute(url);
		}

		/**
		 * Appends "&adid=" with the id, then each DeviceDo field in the order listed. Only "&"
		 * goes between fields; no names are added and nothing is escaped here.
		 */
		private String getConnParameter() {
			DeviceInfo.DeviceDo d = new DeviceInfo().getConnectionPara(context);
			return String.format("&adid=%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s&%s", adID, d.lat, d.lng, d.net,
					d.appID, d.osID, d.deviceID, d.ipsID, d.versionNum, d.deviceBrand, d.screenWidth, d.screenHigh,
					d.dpi, d.strTcn, d.osVer);
		}
	}

	/**
	 * The first label of the telecom pixel's host name for an advertising id: the id's MD5 digest
	 * written in base 36, so at most 25 lower-case letters and digits.
	 */
	public static String setCHTHashid36(String id) {
		try {
			// String.valueOf turns a null id into the text "null", so null still produces a hash
			// instead of throwing.
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
			// Signum 1 treats the 16 digest bytes as a non-negative number, so no minus sign
			// appears. Leading zero bits shorten the text below 25 characters.
			return new BigInteger(1, digest).toString(36);
		} catch (NoSuchAlgorithmException e) {
			// "0" is returned only if the runtime offers no MD5.
			return "0";
		}
	}

	/**
	 * Returns null when the text is not a JSON object. Otherwise it returns a ResultDO whose item
	 * is filled only when an "item" object is present.
	 */
	public static WebServiceDO.ResultDO parserAd(String jsonValue){
		// ResultDO and ItemDO are inner classes, so each needs a WebServiceDO instance to be
		// created.
		WebServiceDO.ResultDO wsdo = (new WebServiceDO()).new ResultDO();
		
		JSONObject jo = null;
		
		try {
			jo = new JSONObject(jsonValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (jo == null) {
			wsdo = null;
		} else {
			// optString gives "" for a missing key, so absent fields become empty strings rather
			// than exceptions.
			wsdo.result = jo.optString("result");
			wsdo.error_msg = jo.optString("error_msg");
			wsdo.p = jo.optString("p");
			JSONObject itemJo = jo.optJSONObject("item");
			// Without an "item" object, the item field is left as the new ResultDO set it.
			if (itemJo != null) {
				wsdo.item = (new WebServiceDO()).new ItemDO();
				wsdo.item.bannerUrlType = itemJo.optString("bannerUrlType");
				wsdo.item.bannerUrl = itemJo.optString("bannerUrl");
				wsdo.item.mediaType = itemJo.optString("mediaType");
				wsdo.item.impTarck = itemJo.optString("impTarck");
				wsdo.item.icon = itemJo.optString("icon");
				wsdo.item.iconDisplay = itemJo.optString("iconDisplay");
				wsdo.item.iconUrl = itemJo.optString("iconUrl");
				// A missing or non-numeric bannerType reads as 0, which takes the final else
				// branch below.
				wsdo.item.bannerType = itemJo.optInt("bannerType");
				if(wsdo.item.bannerType == 4 || wsdo.item.bannerType == 5 || wsdo.item.bannerType == 6 ){
					// For types 4 to 6, "zone" must be an object. A missing one leaves zoneJo
					// null, and the next line throws NullPointerException, which this method does
					// not catch.
					JSONObject zoneJo = itemJo.optJSONObject("zone");
					wsdo.item.interstitial_ad = zoneJo.optString("interstitial_ad");
				}
				
				// For type 6, bannerContent is an object. Its topUrl replaces the bannerUrl read
				// above. Type 8 keeps bannerContent as raw text. Types 9, 11/12 and 15 read it as
				// an object; a missing one reads as empty. Every other type treats it as the image URL.
				if(wsdo.item.bannerType==6){
					JSONObject json = itemJo.optJSONObject("bannerContent");
					if (json == null) json = new JSONObject();
					wsdo.item.bannerImage = json.optString("background");
					wsdo.item.videoUrl = json.optString("video");
					wsdo.item.leftImage = json.optString("lBtnImg");
					wsdo.item.rightImage = json.optString("rBtnImg");
					wsdo.item.leftUrl = json.optString("lBtnUrl");
					wsdo.item.rightUrl = json.optString("rBtnUrl");
					wsdo.item.topUrl = json.optString("topUrl");
					wsdo.item.vTrack = json.optString("vTrack");
					wsdo.item.bannerUrl = wsdo.item.topUrl;
				}
				else if(wsdo.item.bannerType==8){
					wsdo.item.bannerFBContent = itemJo.optString("bannerContent");
				}else if(wsdo.item.bannerType==9){
					JSONObject json = itemJo.optJSONObject("bannerContent");
					if (json == null) json = new JSONObject();
					wsdo.item.tilte = json.optString("title");
					wsdo.item.body = json.optString("content");
					wsdo.item.advertiser = json.optString("advertiser");
					wsdo.item.buttonText = json.optString("button_text");
					wsdo.item.imagURL = json.optString("image");		
				}else if(wsdo.item.bannerType==11 || wsdo.item.bannerType==12){
					JSONObject json = itemJo.optJSONObject("bannerContent");
					if (json == null) json = new JSONObject();
					wsdo.item.v_videoUrl = json.optString("video");
					wsdo.item.v_imageUrl = json.optString("image");
				}else if(wsdo.item.bannerType==15){
					JSONObject json = itemJo.optJSONObject("bannerContent");
					if (json == null) json = new JSONObject();
					wsdo.item.fv_videoUrl = json.optString("video");
					wsdo.item.fv_imageUrl = json.optString("image");
					wsdo.item.fv_topBtnUrl = json.optString("topUrl");
					wsdo.item.fv_bottomBtnUrl = json.optString("bottomUrl");
					wsdo.item.fv_vTrack = json.optString("vTrack");
				}else{
					wsdo.item.bannerImage = itemJo.optString("bannerContent");
				}
				wsdo.item.hasTrack = itemJo.optString("hasTrack");
				wsdo.item.trackUrl = itemJo.optString("trackUrl");
				wsdo.item.thirdPartyTrack = itemJo.optString("thirdPartyTrack");
				wsdo.item.thirdPartyTrackUrl = itemJo.optString("thirdPartyTrackUrl");
				wsdo.item.bluekaiValue = itemJo.optString("bluekaiValue");
				wsdo.item.clickMarco = itemJo.optString("clickMarco");
				// Set to "0" for every parsed item; no JSON key is read for it.
				wsdo.item.hasAction = "0";
				// Upper-case "P" inside the item, separate from the top-level lower-case "p" read
				// above.
				wsdo.item.p = itemJo.optString("P");
				// bannerCode is the part of P before the first colon. For example, "AB12:34" gives
				// "AB12"; a P with no colon is the code itself.
				wsdo.item.bannerCode = wsdo.item.p.split(":", 2)[0];
			}
		}
		
		return wsdo;
	}
	
    /**
     * Turns an object with "imp" and "click" string arrays into a thirdPartyItem. On any parse
     * failure it reports the error and still returns the item built so far. For example, input
     * with "imp" but no "click" returns an item with only its imp list set.
     */
    public WebServiceDO.thirdPartyItem parserThirdParty(String jsonValue){
        WebServiceDO.thirdPartyItem tpItem = (new WebServiceDO()).new thirdPartyItem();

        // The header values are gathered before parsing so the exception report can include them.
        String tempP = p_Value;
        String tempSdk = "3.1.0";
        String tempDevice = DeviceInfo.getDeviceName();
        if(tempDevice==null || tempDevice.length()<0)
            tempDevice = "No Data";
        String tempOS = Build.VERSION.RELEASE;
        if(tempOS==null || tempOS.length()<0)
            tempOS = "No Data";

        // Five key=value lines and a divider line, placed before the stack trace in any report
        // sent from this method.
        String combination = String.format("ADID=%s\nP=%s\nSDK=%s\nDevice=%s\nOS=%s\n<-------------------->\n",adID,tempP,tempSdk,tempDevice,tempOS);
        try{
            JSONObject jo = new JSONObject(jsonValue);


            if(jo!=null){
                // getJSONArray throws when the key is missing or not an array. That jumps to the
                // JSONException branch and skips the rest.
                JSONArray impjsonArray = jo.getJSONArray("imp");
                ArrayList<String> urlList = new ArrayList<String>();
                for(int i=0; i<impjsonArray.length(); i++) {
                    urlList.add(impjsonArray.getString(i));
                }
                tpItem.setImp(urlList);

                JSONArray clickjsonArray = jo.getJSONArray("click");
                ArrayList<String> clickList = new ArrayList<String>();
                for(int i=0; i<clickjsonArray.length(); i++) {
                    clickList.add(clickjsonArray.getString(i));
                }
                tpItem.setClick(clickList);
            }
            else
                tpItem = null;

        }catch(JSONException e){
            // The report body is the header, a newline, then the stack trace, filed under this
            // instance's z and adID.
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter( cw );
            e.printStackTrace( w );
            w.close();
            String s = cw.toString();
            s = String.format("%s\n%s",combination,s);
            sendException(this.z,this.adID,s,"JSONException");//---return exception to our storage---//
        }catch(Exception e){
            CharArrayWriter cw = new CharArrayWriter();
            PrintWriter w = new PrintWriter( cw );
            e.printStackTrace( w );
            w.close();
            String s = cw.toString();
            s = String.format("%s\n%s",combination,s);
            // Non-JSON failures are filed under a separate name, "JSONException-01".
            sendException(this.z,this.adID,s,"JSONException-01");//---return exception to our storage---//
        }



        return tpItem;
    }
	
	/**
	 * Returns true only for a screen of size LARGE or bigger whose densityDpi equals one of the
	 * constants checked below. A LARGE screen at DENSITY_LOW, for example, gives false.
	 */
	public static boolean isTabletDevice(Context activityContext) {
	    // A screen of size LARGE or bigger with one of the listed densities
	    // counts as a tablet
		boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
        		>= Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		// The density is read from the default display of the window service, so the context must
		// be able to provide WINDOW_SERVICE.
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
	    // A screen smaller than LARGE returns false without checking density.
	    if (device_large) {
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_TV) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_280) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_400) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_560) {
			    return true;
		    }
		    if (metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
			    return true;
		    }
	    }
	    return false;
	}

	/**
	 * Posts one exception text in a background task, with no callback and no retry. The file name
	 * is month, day, provider, apiname, adID, then "seconds-uuid", joined by "%2F", the
	 * URL-encoded slash. A report for provider "0", api "IO" and id "0" is filed under
	 * yyyy-MM%2Fyyyy-MM-dd%2F0%2FIO%2F0%2F followed by the seconds and the uuid.
	 */
	public void sendException(String provider,String adID,String exception,String apiname){
		new AsyncTask<String, Void, Integer>() {
      	protected void onPreExecute() {
      		  
         }
           
      	// Any exception, including a failed connection, returns null, and nothing is reported
      	// further.
      	protected Integer doInBackground(String... data) {
      		HttpURLConnection conn = null;
      		int statusCode = -1;
      		try {
      			Date date = new Date();
      			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      	        String tempDate = sdf.format(date);
      	        
      	        sdf = new SimpleDateFormat("yyyy-MM");
      	        String tempMonth = sdf.format(date);
      	        
      	        UUID uuid = UUID.randomUUID();
      	        
      	        // Seconds since the epoch plus a random UUID keep two reports from the same second
      	        // under different names.
      	        Long tsLong = System.currentTimeMillis()/1000;
      	        String ts = tsLong.toString();
      	        String tempFileName = ts+"-"+uuid;
      	        
      	        String combination = String.format("%s%s%s%s%s%s%s%s%s%s%s",tempMonth,"%2F",tempDate
      	        									,"%2F",provider,"%2F",apiname,"%2F",adID,"%2F",tempFileName);
      	        String baseURL = "https://exception-collector.example/sdk_exception?bucket=cf-sdk-exception&filename=";
      	        baseURL += combination;
      			URL url = new URL(baseURL);
      			conn = (HttpURLConnection) url.openConnection();
                  
	                // The request is a POST with a plain-text body. setDoOutput must be set before
	                // getOutputStream is called.
	                conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
	                conn.setRequestMethod("POST");
	                conn.setDoOutput(true);

	                OutputStream os = conn.getOutputStream();
	                DataOutputStream writer = new DataOutputStream(os);
	                writer.writeBytes(exception);
				// getResponseCode sends the body and waits for the server. The finally block then
				// disconnects.
				statusCode = conn.getResponseCode();
				return statusCode;
      			} catch (Exception e) {
      				return null;
      			} finally {
      				if(conn != null) {
                          conn.disconnect(); 
                      }
      			}
          }
           
      	protected void onPostExecute(int statusCode) {
      	}
      	
      }.execute();
	}
    
    /**
     * Sets up BlueKai and always stores bSitevalue under the "velvozo" key. Opt-in stays false
     * for "firsttime" and is switched to true for any other value.
     */
    public void sendBluekai(Activity bactivity,Context bcontext,String bSiteid,String bSitevalue,String bappver,boolean debug){
        //bluekai
        blueKai = BlueKai.getInstance(bactivity,bcontext,false, true,bSiteid,bappver,null,new Handler(),true);
        // Opt-in starts false on each call, before the value is checked.
        blueKai.setOptInPreference(false);
        if("firsttime".equals(bSitevalue)){
            blueKai.setOptInPreference(false);
            blueKai.put("velvozo", bSitevalue);
        }else{

            // With debug false, an empty message is still logged under the "AdSdk" tag.
            Log.d("AdSdk",debug ? "Bluekai put done" : "");
            blueKai.setOptInPreference(true);
            blueKai.put("velvozo", bSitevalue);
        }
    }
}
