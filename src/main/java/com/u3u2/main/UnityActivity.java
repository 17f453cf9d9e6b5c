/*
 * Connects a Unity game to speech recognition, audio upload and audio playback. StartListener
 * builds a new CoreControl with this activity as its listener. The listener callbacks are posted
 * as messages to mHandler, so all state changes run on that handler's thread. Recognised text
 * (from onResults) and the uploaded recording's URL (from onEndOfSpeech) arrive separately;
 * whichever finishes second triggers MSG_ON_SENDUNITY, which sends "url|text|length" to Unity and
 * clears the shared fields. PlaySound downloads and plays a file in a background task, and the
 * static ReYun_ methods pass their arguments straight to the ReYun SDK.
 */
package com.u3u2.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.reyun.sdk.ReYun;
import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.CommonUtils;
import com.u3u2.main.util.HttpHelp;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UnityActivity extends UnityPlayerNativeActivity implements OutsideCallListener{

	
	/**
	 * Values stored in mStatus: LISTENING while recording, WORKING after a stop or end of speech,
	 * DEFAULT after a result or cancel, ERROR after a failure.
	 */
	public static final int LISTENING = 1;	//听写状态
	public static final int WORKING = 2;
	public static final int DEFAULT = 0;
	public static final int ERROR = 3;
//---------------------------------------------------------------------------------------------------------
	/**
	 * 录音停止消息
	 */
	public static final int MSG_ON_RECORDSTOP = 0;
	/**
	 * 识别结果消息
	 */
	public static final int MSG_ON_RESULT = 1;
	/**
	 * 识别错误消息
	 */
	public static final int MSG_ON_ERROR = 2;
	/**
	 * 录音结束消息
	 */
	public static final int MSG_ON_ENDOFSPEECH = 4;
	/**
	 * 分段识别结果消息
	 */
	public static final int MSG_ON_PART_RESULT = 5;
	/**
	 * 取消消息
	 */
	public static final int MSG_ON_QUIT_QUIETLY = 6;

	/**
	 * Internal codes: MSG_ON_FINISH_UPLOAD marks the upload step as done, and MSG_ON_SENDUNITY
	 * performs the single send to Unity.
	 */
	public static final int MSG_ON_FINISH_UPLOAD = 10;

	public static final int MSG_ON_SENDUNITY = 11;
	
	
	private CoreControl mCore;
	private int mStatus = DEFAULT;
	int mSpeechStart;
	/**
	 * 录音结束标记
	 */
	private boolean mEndpointed = false;
	/**
	 * Collects the candidate lists from every result message of one session. StartListener
	 * replaces it, and the text is built by joining the first candidate of each entry.
	 */
	List<List<String>> wholeResult;
	private Context mCtx;
	/**
	 * Record which of the two independent steps, upload and recognition, has finished; both flags
	 * are cleared when the message goes to Unity.
	 */
	private boolean hadupload = false;
	private boolean hadtransfer = false;
	/**
	 * Parts of the message sent to Unity. They are reset to empty and "0" after each send, so a
	 * later send without a successful upload carries an empty URL.
	 */
	private String uploadurl = "";
	private String transferstring = "";
	private String speechlength = "0";
	
	/**
	 * Gets every received sample as two bytes, low byte first, and is reset at end of speech.
	 */
	final ByteArrayOutputStream mWaveBuffer = new ByteArrayOutputStream();
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		mCtx = this.getApplicationContext();
		ReYun.initWithKeyAndChannelId(this.getApplicationContext(), "");
		ReYun.startHeartBeat(this);
	}
	
	public void StartListener(){
		Log.i("unity","now StartListener");
		wholeResult = new ArrayList<List<String>>();
		// A new controller with fixed settings is made on every call. The arguments follow the
		// CoreControl constructor's order, so for example 30 is timeoutSeconds and the last two
		// true values are saveAudio and fullResult.
		mCore = new CoreControl(
				0, 1, 0, 1, 0,
				0, 0, 0, 2, "",
				this.mCtx, false, "/sdcard/sgvoice/error/",
				false, "/sdcard/sgvoice/a/", 30,
				true, true);
		// The listener is set before startListening because an offline start reports
		// ERROR_NETWORK_UNAVAILABLE through it at once.
		mCore.setRecognizingListener(this);
		mStatus = LISTENING;
		mCore.startListening();
	}
	
	public void StopListener(){
		Log.i("unity","now StopListener");
		mStatus = WORKING;
		// StartListener must have run first, because mCore is null until then.
		mCore.stopListening();
	}
	
	/** 下载并播放指定的音频 */
	public void PlaySound(String filename){
		//这里是下载输入的内容
		Log.i("nceo","now play sound1"+filename);
		new PlayMusicTask().execute(filename);
	}
	
    public class PlayMusicTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            // The download runs in doInBackground, off the main thread. Any failure, including a
            // null download result reaching the length call, is only logged.
            String filename = params[0];
            try {
            	byte[] audioData = HttpHelp.getInstance(mCtx).DownLoad(filename);
            	Log.i("nceo","now had download"+audioData.length);
                CommonUtils.playAudio(audioData);
            } catch (Exception ex) {
            	Log.e("nceo","now play sound failed"+filename, ex);
            }
            return null;
        }
    }

	
	private void cancelListening(){
		mStatus = DEFAULT;
		mCore.cancelListening();
		// cancelListening may block for up to a second inside CoreControl; destroy then posts the
		// busy code and drops the task.
		mCore.destroy();
	}
	
	/**
	 * The handler is created during construction, so it is bound to the Looper of the thread that
	 * constructs the activity. Every listener callback goes through it, which puts the updates to
	 * the flags and strings in sequence.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_ON_RECORDSTOP:
				@SuppressWarnings("unchecked")
				ArrayList<short[]> buffers = (ArrayList<short[]>) msg.obj;
				int bufferCount = buffers.size();
				int sampleCount = 0;
				for (int i = 0; i < bufferCount; i++) {
					sampleCount += buffers.get(i).length;
				}
				short[] samples = new short[sampleCount];
				short[][] bufferArrays = buffers.toArray(new short[bufferCount][]);
				int index = 0;
				for (int i = 0; i < bufferCount; i++) {
					for (int j = 0; j < bufferArrays[i].length; j++) {
						samples[index] = bufferArrays[i][j];
						index++;
					}
				}
				
				break;
			case MSG_ON_RESULT:
				// Result entries are copied into wholeResult. The full text is then rebuilt from
				// the first candidate of every entry so far, so [[a,b],[c]] gives "ac".
				mStatus = DEFAULT;
				@SuppressWarnings("unchecked")
				List<List<String>> results = (List<List<String>>) msg.obj;
				String text = "";
				for(int i = 0;i < results.size();i++){
					List<String> candidates = new ArrayList<String>();
					for(int j = 0;j < results.get(i).size();j++){
						candidates.add(results.get(i).get(j));
					}
					wholeResult.add(candidates);
				}
				for(int i = 0;i < wholeResult.size();i++){
					text += wholeResult.get(i).get(0);
				}
				transferstring = text;		//转化出来的结果
				hadtransfer = true;
				// The send happens here only if the upload side has already finished; otherwise
				// MSG_ON_FINISH_UPLOAD triggers it later.
				if(hadupload){
					mHandler.obtainMessage(MSG_ON_SENDUNITY).sendToTarget();
				}
				mCore.destroy();
				break;
			case MSG_ON_QUIT_QUIETLY:
				text = "";
				mWaveBuffer.toByteArray();
				// A quiet quit sets ERROR and destroys the controller without sending anything to
				// Unity, and leaves the upload and text flags as they are.
				mStatus = ERROR;
				Bundle b = msg.getData();
				b.getInt("ERROR");
				for(int i = 0;i < wholeResult.size();i++){
					text += wholeResult.get(i).get(0);
				}
				mCore.destroy();
				break;
			case MSG_ON_ERROR:
				mWaveBuffer.toByteArray();
				mStatus = ERROR;
				b = msg.getData();
				b.getInt("ERROR");
				mHandler.obtainMessage(MSG_ON_SENDUNITY).sendToTarget();	//没有文字也告诉游戏并清掉标记
				mCore.destroy();
				break;
			case MSG_ON_PART_RESULT:
				mStatus = DEFAULT;
				@SuppressWarnings("unchecked")
				List<List<String>> partResults = (List<List<String>>) msg.obj;
				String partText = "";
				for(int i = 0;i < partResults.size();i++){
					List<String> candidates = new ArrayList<String>();
					for(int j = 0;j < partResults.get(i).size();j++){
						candidates.add(partResults.get(i).get(j));
					}
					wholeResult.add(candidates);
				}
				for(int i = 0;i < wholeResult.size();i++){
					partText += wholeResult.get(i).get(0);
				}
				break;
			case MSG_ON_ENDOFSPEECH:
				mStatus = WORKING;
				mEndpointed = true;
				// The buffered bytes are read back as shorts in native byte order. The buffer is
				// then reset so the next utterance starts empty.
				byte [] rawdata = mWaveBuffer.toByteArray();
				ShortBuffer buf = ByteBuffer.wrap(rawdata).order(ByteOrder.nativeOrder()).asShortBuffer();
				buf.position(0);
				mWaveBuffer.reset();
				break;
			case MSG_ON_FINISH_UPLOAD:
				// The mirror of the result case: the send happens here only if the recognised text
				// has already arrived.
				hadupload = true;
				if(hadtransfer){
					mHandler.obtainMessage(MSG_ON_SENDUNITY).sendToTarget();
				}
				break;
			case MSG_ON_SENDUNITY:
				hadtransfer = false;
				hadupload = false;
				// Unity gets one string, url|text|length, through the onChat method of the
				// ScriptsRoot object. After a failed upload the URL part is empty, but the text is
				// still sent.
				UnityPlayer.UnitySendMessage("ScriptsRoot", "onChat", uploadurl+"|"+transferstring+"|"+speechlength);
				Log.d("UnityPlayer", "#########2 call UnityPlayer.UnitySendMessage "+uploadurl+"|"+transferstring);
				transferstring = "";
				uploadurl = "";
				speechlength = "0";
				break;
			}
		}
	};
	
	
	
	// ----------------------------------------------------------//
	// ---------------------------mCore--------------------------//
	// ----------------------------------------------------------//
	@Override
	public void onError(int err) {
		// The error is posted rather than handled here, so the state change runs on mHandler's
		// thread. The code travels in the Bundle under the key "ERROR".
		Message msg = mHandler.obtainMessage(MSG_ON_ERROR);
		Bundle b = new Bundle();
		b.putInt("ERROR", err);
		msg.setData(b);
		msg.sendToTarget();
	}
	
	@Override
	public void onEndOfSpeech(String id) {
	}
	@Override
	public void onResults(List<List<String>> args) {
		Message msg = mHandler.obtainMessage(MSG_ON_RESULT);
		msg.obj = args;
		msg.sendToTarget();
	}

	@Override
	public void onReadyForSpeech(Bundle b) {
	}

	@Override
	public void onBufferReceived(short[] samples) {
        // Each 16-bit sample is split low byte first: 0x1234 writes 0x34 and then 0x12. The mask
        // keeps a single byte even though sample >> 8 keeps the sign bits.
        for (int j = 0; j < samples.length; j++){
        	short sample = samples[j];
            try
            {
              this.mWaveBuffer.write(sample & 0xFF);
              this.mWaveBuffer.write(sample >> 8 & 0xFF);
            }
            catch (Exception ignored){}
          }
	}

	@Override
	public void onQuitQuietly(int err) {
		Message msg = mHandler.obtainMessage(MSG_ON_QUIT_QUIETLY);
		Bundle b = new Bundle();
		b.putInt("ERROR", err);
		msg.setData(b);
		msg.sendToTarget();
	}


	@Override
	public void onRmsChanged(float rmsdB) {
		
	}

	@Override
	public void onBeginningOfSpeech() {
		// Records the byte offset in the wave buffer where speech began.
		mSpeechStart = mWaveBuffer.size();
	}

	@Override
	public void onEndOfSpeech(byte[] audioData) {
		JSONObject js;
		try {
			// The upload is a blocking call on whatever thread delivers this callback. The "url"
			// value of the JSON reply becomes the first field sent to Unity.
			js = HttpHelp.getInstance(mCtx).uploadPostUrlRequest("http://upload.example/chat/uploadfile", audioData);
			Log.i("nceo","now had upload"+audioData.length);
			String filename = (String) js.get("url");
			Message msg = mHandler.obtainMessage(MSG_ON_FINISH_UPLOAD);
			uploadurl = filename;
			// The cast to double makes the division floating point. For example, 7200 bytes gives
			// 7200 / 3600 * 5 = 10.0, which is formatted as "10.0".
			double seconds = (double) audioData.length / 3600 * 5;	//计算音频时长
			speechlength = String.format("%.1f", seconds);
			Log.i("nceo","args:::::"+audioData.length);
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.obtainMessage(MSG_ON_FINISH_UPLOAD).sendToTarget();	//上传失败也要送出文字
		}
	}

	@Override
	public void onPartResults(List<List<String>> results) {
	}
	
	/**
	 * These static methods pass their arguments unchanged to the ReYun SDK; ReYun_Game_Event and
	 * ReYun_Game_SetEvent make the same call.
	 */
	public static void ReYun_Game_Login(String accountId,int level,String serverid){
		ReYun.setLoginWithAccountID(accountId, level, serverid);
	}
	
	public static void ReYun_Game_Event(String eventName,String key,String value){
		ReYun.setNEvent(eventName, key, value);
	}
	
	public static void ReYun_Game_Register(String accountid, String accountType,int age,String serverId) {
		// The gender passed is always UNKNOWN.
		ReYun.setRegisterWithAccountID(accountid, accountType, ReYun.Gender.UNKNOWN, age, serverId);
	}

	public static void ReYun_Game_SetPayMent(String transactionId, String paymentType,String currencyType, float currencyAmount, float virtualCoinAmount,String iapName,long iapAmount,int level){
		ReYun.setPayment(transactionId, paymentType, currencyType, currencyAmount, virtualCoinAmount, iapName, iapAmount, level);
	}
	
	public static void ReYun_Game_SetEconomy(String itemName,long itemAmount,float itemTotalPrice,int level){
		ReYun.setEconomy(itemName, itemAmount, itemTotalPrice, level); 
	}
	
	public static void ReYun_Game_SetEvent(String eventName,String key,String value){
		ReYun.setNEvent(eventName, key, value);
	}
	
	public static String ReYun_Game_GetDeviceId(){
		return ReYun.getDeviceID();
	}

}
