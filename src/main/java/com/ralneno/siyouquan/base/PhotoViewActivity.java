/*
 * Shows a swipeable pager of product pictures passed in by intent, where six parallel lists (image
 * URL, video flag, 3D flag, detail text, wares id, picture id) are read at the same pager index
 * and must stay the same length. Network callbacks and worker threads report back by posting
 * Messages whose obj is a fixed text tag to handleross, which updates the pager, overlay and
 * progress bar on the main thread. From the current page the user can play its video, open a
 * drag-to-rotate viewer fed by frames downloaded into BitmapList, compose a square share image
 * with QR code and round avatar and send it through the WeChat SDK, edit its detail text, or
 * delete it. Video and 3D uploads go to OSS with temporary credentials, so checkOSS runs before
 * each picker opens, and the upload methods post a network error while oss is still null.
 */
package com.ralneno.siyouquan.base;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.ralneno.siyouquan.GlideLoader;
import com.ralneno.siyouquan.MainActivity;
import com.ralneno.siyouquan.OkHttp3Util;
import com.ralneno.siyouquan.R;

import com.lcw.library.imagepicker.ImagePicker;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PhotoViewActivity extends BaseActivity {
    /**
     * Tags the storage-permission request made from the save dialog; onRequestPermissionsResult
     * acts only when this code comes back, and then saves the image if every permission was
     * granted.
     */
    public static final int PERMISS_REQUEST_CODE = 0X01;
    public static final String TRANSIT_PIC = "transit_img";
    //设置上传图片限制宽
    private static int piclimitwidth = 1080;
    //设置上传图片限制长
    private static int piclimitheight = 1920;
    //设置上传图片限制大小
    private static int piclimitlength = 400000;
    /**
     * WeChat API handle shared from MainActivity; sendbmpToWx sends the composed image through it.
     */
    private IWXAPI api;
    /**
     * URL of the page the pager reports as current, refreshed on each page-scroll callback; save,
     * wallpaper and the share background all download this URL.
     */
    private String saveImgUrl = "";
    /**
     * Stays null until instellsts gets credentials and instellOSS builds the client; both upload
     * methods test it first and post the network-error tag when it is null.
     */
    private OSS oss=null;
    /**
     * AccessKeyId, SecretKeyId and SecurityToken are filled together from the credential reply and
     * handed to the OSS credential provider; Expiration is the UTC timestamp checkOSS compares
     * with the clock.
     */
    private String AccessKeyId=null;
    Toolbar toolbar;
    ViewPager photoViewpager;
    TextView mTvIndicator ;
    /**
     * Page the adapter opens at; it comes from the intent, is reset to 0 when the last page is
     * deleted, and is reapplied by each setAdapter call.
     */
    private int mPos;
    /**
     * imageList and the five lists below are read at the same pager index; deleteData removes one
     * index from all six so that each page keeps its own flags and ids.
     */
    private ArrayList<String> imageList;
    private ArrayList<String> picIdList;
    private String openidphoto;
    private String nickname=null;
    /**
     * Per-page flag: "1" means the page has a video and shows playButton.
     */
    private ArrayList<String> videoList;
    /**
     * Per-page flag: "0" means the page has 3D frames and shows d3dButton.
     */
    private ArrayList<String> p3dList;
    /**
     * Per-page detail text; text longer than one character replaces the "n/size" counter in
     * mTvIndicator.
     */
    private ArrayList<String> editList;
    /**
     * Wares id per page, sent with the video, 3D, detail, QR code and upload requests.
     */
    private ArrayList<String> waresIdList;
    /**
     * Frames of the 3D viewer in display order, filled by get3d on a worker thread; Bitmapindex
     * records which page they belong to, so a second tap on that page reuses them without
     * downloading again.
     */
    private ArrayList<Bitmap> BitmapList;
    /**
     * Avatar URL loaded by readpic; sendbmpToWx downloads it and draws it as a circle on the share
     * image.
     */
    private String touxiangPath=null;
    private int Bitmapindex=0;
    private String SecretKeyId=null;
    private String SecurityToken=null;
    private String Expiration=null;
    /**
     * Default bucket and key prefix, replaced by the values in the credential reply.
     */
    private String BucketName="media-bucket";
    private String BucketPath="temp/";
    /**
     * Map-like text built by uploadFile, for example {"1":"a.jpg","2":"b.jpg"}, sent as the ossurl
     * field to the 3D endpoint.
     */
    private String filenames;

    /**
     * photo_3d hosts the 3D viewer and the progress overlay, photo_show the pager; the handler
     * shows one and hides the other.
     */
    private RelativeLayout photo_3d;
    private RelativeLayout photo_show;
    int currentPage3D = 0;
    /**
     * Index into BitmapList of the frame shown in img3d; the touch handler keeps it between 0 and
     * size-1.
     */
    int currentindex3D = 0;
    /**
     * Touch timing for the 3D viewer: time of the previous event, of the last frame step and of
     * the previous lift, all in ms from System.currentTimeMillis.
     */
    long lastEventTime3d = 0;
    long lastStepTime3d = 0;
    /**
     * fevpoint_3d is the x of the previous event, lastStepPoint_3d the x where the last frame step
     * happened.
     */
    float fevpoint_3d = 0;
    float lastStepPoint_3d = 0;
    long speedtime_3d = 30;
    /**
     * Direction of the last frame step: 1 forward, -1 backward, 0 before any step.
     */
    int fevleftorright3D = 0;
    long lastUpTime3d = 0;

    private String videoAddress;
    private Button playButton;
    private Button d3dButton;
    private ImageView img3d;

    private TextView title;
    private ProgressBar progressBar;

    /**
     * Number of 3D frame names, set before get3d starts; the handler sets the bar maximum to this
     * plus 2.
     */
    private int progressBarmax=100;

    /**
     * Created with the activity on the main thread, so it is where results from OkHttp callbacks,
     * OSS callbacks and worker threads reach the views. It dispatches on the exact text in
     * msg.obj; what, arg1 and arg2 are set by every sender but never read here, so a new sender
     * only needs a matching text.
     */
    private Handler handleross=  new Handler(){
        //复写Handler里面的 handleMessage（）
        @Override
        public void handleMessage(Message msg) {

            if (msg.obj.toString().equals("删除图片成功")) {
                // Rebuilds the adapter so the pager shows the shortened lists and returns to mPos.
                setAdapter();
            }else if (msg.obj.toString().equals("请求分享图片")) {
                // Share progress uses maximum 10 and starts at 1; qrcode posts one success tag and
                // sendbmpToWx seven more, so a full run reaches 9 before the completion tag closes
                // the overlay.
                photo_3d.setVisibility(View.VISIBLE);
                photo_show.setVisibility(View.GONE);
                img3d.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                title.setText("等待生成朋友圈图片。");
                title.setVisibility(View.VISIBLE);
                progressBar.setMax(10);
                progressBar.setProgress(1);
            }else if (msg.obj.toString().equals("请求分享图片成功")) {
                progressBar.setProgress(progressBar.getProgress()+1);
            }else if (msg.obj.toString().equals("请求分享图片完成")) {
                photo_3d.setVisibility(View.GONE);
                photo_show.setVisibility(View.VISIBLE);
            }else if (msg.obj.toString().equals("请求分享图片失败")) {
                photo_3d.setVisibility(View.GONE);
                photo_show.setVisibility(View.VISIBLE);
            }else if (msg.obj.toString().equals("请求3D地址")) {
                // 3D progress starts at 1 of 100 until the frame count is known.
                photo_3d.setVisibility(View.VISIBLE);
                photo_show.setVisibility(View.GONE);
                img3d.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                title.setText("等待下载图片，完成后左右滑动屏幕可以360度显示图片，双击屏幕返回。");
                title.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(1);
            }else if (msg.obj.toString().equals("请求3D地址失败")) {
                photo_3d.setVisibility(View.GONE);
                photo_show.setVisibility(View.VISIBLE);
            }else if (msg.obj.toString().equals("请求3D地址成功")) {
                // Bar maximum becomes frame count plus 2: with 36 frames it is 38, this tag moves
                // progress from 1 to 2, and one step per frame name brings it to 38.
                progressBar.setMax(progressBarmax+2);
                progressBar.setProgress(progressBar.getProgress()+1);
            }else if (msg.obj.toString().equals("下载3D图片成功")) {
                progressBar.setProgress(progressBar.getProgress()+1);
            }else if (msg.obj.toString().equals("下载3D图片失败")) {
                photo_3d.setVisibility(View.GONE);
                photo_show.setVisibility(View.VISIBLE);
            }else if (msg.obj.toString().equals("下载3D图片完成")) {
                // Shows frame 0 only if at least one frame decoded; with none, the pager comes
                // back instead.
                if (BitmapList != null && BitmapList.size() > 0){
                    photo_3d.setVisibility(View.VISIBLE);
                    photo_show.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    title.setVisibility(View.GONE);
                    img3d.setVisibility(View.VISIBLE);
                    currentindex3D = 0;
                    img3d.setImageBitmap(BitmapList.get(0));
                }else{
                    photo_3d.setVisibility(View.GONE);
                    photo_show.setVisibility(View.VISIBLE);
                }
            }else if (msg.obj.toString().equals("删除图片完成")) {
                // Deleting the only remaining picture closes the screen instead of leaving an
                // empty pager.
                onBackPressed();
            }else if (msg.obj.toString().equals("完成上传")) {
                // Uses the page current when this message arrives, setting its flag to "1" so the
                // scroll listener keeps the play button.
                videoList.set(photoViewpager.getCurrentItem(),"1");
                playButton.setVisibility(View.VISIBLE);
                Toast toast=Toast.makeText(getApplicationContext(),"完成上传",Toast.LENGTH_LONG);
                toast.show();

            }
            else if (msg.obj.toString().equals("图片上传完成")) {
                // "0" is the has-3D value the page-scroll listener checks before showing
                // d3dButton.
                p3dList.set(photoViewpager.getCurrentItem(),"0");
                d3dButton.setVisibility(View.VISIBLE);
                Toast toast=Toast.makeText(getApplicationContext(),"完成上传",Toast.LENGTH_LONG);
                toast.show();

            }
            else if (msg.obj.toString().equals("详情保存成功")) {
                // Empty or one-character detail text falls back to the counter, for example "3/5"
                // on the third of five pages.
                String dd=editList.get(photoViewpager.getCurrentItem());
                if (dd != null && !dd.isEmpty() && dd.length() > 1){
                    mTvIndicator.setText(dd);
                }else {
                    mTvIndicator.setText(photoViewpager.getCurrentItem() + 1 + "/" + imageList.size());
                }
            }
            else if (msg.obj.toString().equals("请求视频地址成功")) {
                // videoAddress is written by the play callback before it posts this tag, so it
                // holds the address from that reply.
                JCVideoPlayer.startFullscreen(PhotoViewActivity.this,JCVideoPlayerStandard.class, videoAddress,"");
            }
            else if (msg.obj.toString().equals("服务无法连接，请检查网络")) {
                Toast toast=Toast.makeText(getApplicationContext(),"服务无法连接，请检查网络",Toast.LENGTH_LONG);
                toast.show();

            }
            else {
                // Other tags, such as the upload-in-progress ones, reach the base Handler, which
                // does nothing with them.
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Sets up the screen in a fixed order: views first, then initView before initData because
     * initData writes mTvIndicator, then readpic so the avatar is requested before any share. The
     * 3D overlay starts hidden and the pager visible.
     */
    @Override
    protected void onInitialization(Bundle savedInstanceState) {
        photo_3d = (RelativeLayout) findViewById(R.id.photo_3d);
        photo_show = (RelativeLayout) findViewById(R.id.photo_show);
        photo_3d.setVisibility(View.GONE);
        photo_show.setVisibility(View.VISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar3d);
        progressBar.setVisibility(View.GONE);
        title = (TextView) findViewById(R.id.titleHint);
        title.setVisibility(View.GONE);

        api = MainActivity.getapi();
        initView();
        initData();
        // Asynchronous; returns before the avatar URL is known.
        readpic();
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // 15 dp gap between pages, converted to pixels for setPageMargin.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
        photoViewpager.setPageMargin(pageMargin);


        // Rereads everything from getCurrentItem rather than the callback arguments, so during a
        // swipe the indicator and buttons follow whichever page the pager reports as current.
        photoViewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                saveImgUrl = imageList.get(photoViewpager.getCurrentItem());
                String dd=editList.get(photoViewpager.getCurrentItem());
                if (dd != null && !dd.isEmpty() && dd.length() > 1){
                    mTvIndicator.setText(dd);
                }else {
                    mTvIndicator.setText(photoViewpager.getCurrentItem() + 1 + "/" + imageList.size());
                }

                String dv=videoList.get(photoViewpager.getCurrentItem());
                // Only the exact flag "1" shows the play button; null, empty or any other value
                // hides it.
                if (dv != null && !dv.isEmpty() && dv.equals("1")){
                    playButton.setVisibility(View.VISIBLE);
                }else {
                    playButton.setVisibility(View.GONE);
                }

                String d3d=p3dList.get(photoViewpager.getCurrentItem());
                // Only the exact flag "0" shows the 3D button.
                if (d3d != null && !d3d.isEmpty() && d3d.equals("0")){
                    d3dButton.setVisibility(View.VISIBLE);
                }else {
                    d3dButton.setVisibility(View.GONE);
                }
            }
        });
        // Names the pager for a shared-element transition after the first image URL; a transition
        // from another screen matches only a view with the same name.
        ViewCompat.setTransitionName(photoViewpager, imageList.get(0));
        setAdapter();

         playButton = (Button)findViewById(R.id.btplay);
        // Compound drawables are drawn at their bounds, here a 40 dp square, for example 110 px at
        // density 2.75.
        Drawable drawable= getResources().getDrawable(R.drawable.play);
        //这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, (int)(40*getResources().getDisplayMetrics().density), (int)(40*getResources().getDisplayMetrics().density));
        playButton.setCompoundDrawables(null,null,drawable,null);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server for the current page's video address; only an exact success
                // reply posts the tag that starts the full-screen player, and failures or other
                // replies are only logged.
                String picIds=waresIdList.get(photoViewpager.getCurrentItem());
                Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("openId", openidphoto);
                dataMap.put("waresId", picIds);

                OkHttp3Util.doPost("https://app-server.example/pfc/api/seller/searchVideo", dataMap, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("+++", "onFailure: "+e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            String json = response.body().string();
                            JSONObject object = new JSONObject(json);

                            String msg=object.getString("msg");
                            if (msg.equals("请求成功")) {
                                String data = object.getString("data");
                                JSONObject object2 = new JSONObject(data);
                                videoAddress=object2.getString("videoAddress");

                                Log.e("onResponse", "videoAddress: "+videoAddress);

                                Message s1 = Message.obtain();
                                s1.what = 0x01;
                                s1.arg1 = 2;
                                s1.arg2 = 3;

                                s1.obj = "请求视频地址成功";
                                handleross.sendMessage(s1);

                            }else {
                                Log.e("---onResponse", "msg: "+msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("JSONException", "onResponse: "+e.toString() );
                        }

                    }
                });
            }
        });

        d3dButton = (Button)findViewById(R.id.btd3d);
        Drawable d3ddrawable= getResources().getDrawable(R.drawable.d3d);
        //这一步必须要做,否则不会显示.
        d3ddrawable.setBounds(0, 0, (int)(40*getResources().getDisplayMetrics().density), (int)(40*getResources().getDisplayMetrics().density));
        d3dButton.setCompoundDrawables(null,null,d3ddrawable,null);
        d3dButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the frames in memory when they were loaded for this same page, skipping
                // the request and going straight to the viewer.
                if (BitmapList != null && BitmapList.size() > 0 && Bitmapindex == photoViewpager.getCurrentItem()){
                    Message s1 = Message.obtain();
                    s1.what = 0x01;
                    s1.arg1 = 2;
                    s1.arg2 = 3;

                    s1.obj = "下载3D图片完成";
                    handleross.sendMessage(s1);
                }else {
                    Message s1 = Message.obtain();
                    s1.what = 0x01;
                    s1.arg1 = 2;
                    s1.arg2 = 3;

                    s1.obj = "请求3D地址";
                    handleross.sendMessage(s1);
                    // Recorded before the request; a later tap on this page reuses whatever frames
                    // BitmapList then holds, and only an empty list triggers a new request.
                    Bitmapindex = photoViewpager.getCurrentItem();
                    String picIds=waresIdList.get(photoViewpager.getCurrentItem());
                    Map<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("openId", openidphoto);
                    dataMap.put("waresId", picIds);

                    OkHttp3Util.doPost("https://app-server.example/pfc/api/seller/search3D", dataMap, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("+++", "onFailure: "+e.getMessage());
                            e.printStackTrace();
                            Message s1 = Message.obtain();
                            s1.what = 0x01;
                            s1.arg1 = 2;
                            s1.arg2 = 3;

                            s1.obj = "请求3D地址失败";
                            handleross.sendMessage(s1);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Stays false unless the download thread was launched, so a
                            // non-success reply, empty data or a JSON error each post the failure
                            // tag and bring back the pager.
                            boolean started=false;
                            try {
                                String json = response.body().string();
                                JSONObject object = new JSONObject(json);

                                String msg=object.getString("msg");
                                if (msg.equals("请求成功")) {

                                    String data = object.getString("data");
                                    if (data != null && !"".equals(data)) {
                                        String sArray[];

                                        try {
                                            // The data string is taken apart by hand: split on
                                            // commas, then brackets, backslashes and double quotes
                                            // are stripped. For example
                                            // [\"3d/1.jpg\",\"3d/2.jpg\"] gives 3d/1.jpg and
                                            // 3d/2.jpg, which get3d appends to the media host.
                                            sArray = data.split(",");
                                            Log.e("onResponse", "data: "+data);
                                            for (int i = 0; i < sArray.length; i++) {
                                                sArray[i] = sArray[i].replace("[","");
                                                sArray[i] = sArray[i].replace("]","");
                                                sArray[i] = sArray[i].replace("\\","");
                                                sArray[i] = sArray[i].replace("\"","");
                                            }
                                            // Must be set before get3d posts its first tag,
                                            // because the handler reads it to size the bar.
                                            progressBarmax=sArray.length;
                                            try {
                                                // get3d downloads synchronously, so it runs on its
                                                // own thread instead of holding this callback.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        get3d(sArray);
                                                    }
                                                }).start();
                                            } catch (Exception e) {
                                            }
                                            started=true;
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }else {
                                        Log.e("---onResponse", "data:object2=null ");
                                    }
                                }else {
                                    Log.e("---onResponse", "msg: "+msg);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("JSONException", "onResponse: "+e.toString() );
                            }
                            if (started == false){
                                Message s1 = Message.obtain();
                                s1.what = 0x01;
                                s1.arg1 = 2;
                                s1.arg2 = 3;

                                s1.obj = "请求3D地址失败";
                                handleross.sendMessage(s1);
                            }
                        }
                    });
                }
            }
        });


        img3d = (ImageView)findViewById(R.id.img3d);
        img3d.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch handler for the 3D frame viewer. lastEventTime3d holds the time of the
                // previous event and is 0 after a lift, so the first event after a lift (the
                // ACTION_DOWN) only records position and time and never steps a frame. Returning
                // true below is what keeps MOVE and UP events coming after DOWN.
                float x = event.getX();
                long now = System.currentTimeMillis();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {//根据事件做不同的操作
                    //按下事件
                    fevpoint_3d = x;
                    lastStepPoint_3d = x;
                    // Setting lastStepTime3d to now means no frame can step on this same event,
                    // because a step needs more than stepInterval ms since the last one.
                    lastStepTime3d = now;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //抬起事件
                    lastEventTime3d = 0;
                    // Two lifts less than 300 ms apart count as a double tap and close the 3D
                    // view. lastUpTime3d is the time of the previous lift, so a single tap
                    // only arms it.
                    if (lastUpTime3d > 0 && now - lastUpTime3d < 300){
                        photo_3d.setVisibility(View.GONE);
                        photo_show.setVisibility(View.VISIBLE);
                    }
                    lastUpTime3d = now;
                }
                if (lastEventTime3d > 0) {
                    // elapsed is the milliseconds since the previous event, so dragSpeed is in
                    // pixels per ms: 30 px in 15 ms gives dragSpeed = 2. elapsed can be 0
                    // when two events share a millisecond. Double division then yields Infinity or
                    // NaN, and both fall through to the 10 ms threshold below.
                    long elapsed = now - lastEventTime3d;
                    // fevpointX is the signed move since the previous event and decides the
                    // direction; fevpoints is the distance from where the last step happened, made
                    // positive, and feeds the 10 px rule below.
                    float fevpointX = x - fevpoint_3d;
                    float fevpoints = x - lastStepPoint_3d;
                    if (fevpoints < 0)
                        fevpoints = 0 - (fevpoints);
                    double dragSpeed = fevpointX < 0 ? 0 - fevpointX : fevpointX;
                    dragSpeed = dragSpeed / elapsed;
                    // Minimum ms between frame steps, shorter for faster drags: at 0.5 px/ms a
                    // step may come every 40 ms, at 1 px/ms or more every 10 ms.
                    float stepInterval = 60;
                    if (dragSpeed < 0.2) {
                        stepInterval = 60;
                    } else if (dragSpeed < 0.4) {
                        stepInterval = 50;
                    } else if (dragSpeed < 0.6) {
                        stepInterval = 40;
                    } else if (dragSpeed < 0.8) {
                        stepInterval = 30;
                    } else if (dragSpeed < 1) {
                        stepInterval = 20;
                    } else {
                        stepInterval = 10;
                    }
                    // lastStepTime3d is reset as soon as the interval has passed, even when the
                    // direction rule below then suppresses the step.
                    if (now - lastStepTime3d > stepInterval) {
                        lastStepTime3d = now;
                        if (fevpointX > 0) {
                            // A change of direction is ignored until the finger has moved at least
                            // 10 px from the point of the last step. This stops jitter from
                            // flipping the frame back and forth. lastStepPoint_3d is reset at
                            // each step and on ACTION_DOWN.
                            if (fevleftorright3D < 0 && fevpoints < 10) {
                            } else {
                                int fevcurrentindex3D = currentindex3D;
                                // On the last frame no step happens, but direction and step point
                                // still update, so dragging past the end holds the last frame.
                                if (currentindex3D < BitmapList.size() - 1) {
                                    // Faster drags skip more frames. At a speed of 2 the step is 5,
                                    // because only values above 2 give 6. The index is clamped to
                                    // the last frame, with no wrap-around.
                                    if (dragSpeed > 2) {
                                        fevcurrentindex3D = fevcurrentindex3D + 6;
                                    } else if (dragSpeed > 1.8) {
                                        fevcurrentindex3D = fevcurrentindex3D + 5;
                                    } else if (dragSpeed > 1.6) {
                                        fevcurrentindex3D = fevcurrentindex3D + 4;
                                    } else if (dragSpeed > 1.4) {
                                        fevcurrentindex3D = fevcurrentindex3D + 3;
                                    } else if (dragSpeed > 1.2) {
                                        fevcurrentindex3D = fevcurrentindex3D + 2;
                                    } else {
                                        fevcurrentindex3D = fevcurrentindex3D + 1;
                                    }
                                    currentindex3D = fevcurrentindex3D;

                                    if (currentindex3D > BitmapList.size() - 1) {
                                        currentindex3D = BitmapList.size() - 1;
                                    }
                                    img3d.setImageBitmap(BitmapList.get(currentindex3D));
                                }
                                fevleftorright3D = 1;
                                lastStepPoint_3d = x;
                            }

                        } else {
                            if (fevleftorright3D > 0 && fevpoints < 10) {
                            } else {
                                int fevcurrentindex3D = currentindex3D;
                                // Mirror of the forward case: from frame 3 a drag at 1.5 px/ms
                                // goes to frame 0, and at 2.5 px/ms it would reach -3 and is
                                // clamped to 0.
                                if (currentindex3D > 0) {

                                    if (dragSpeed > 2) {
                                        fevcurrentindex3D = fevcurrentindex3D - 6;
                                    } else if (dragSpeed > 1.8) {
                                        fevcurrentindex3D = fevcurrentindex3D - 5;
                                    } else if (dragSpeed > 1.6) {
                                        fevcurrentindex3D = fevcurrentindex3D - 4;
                                    } else if (dragSpeed > 1.4) {
                                        fevcurrentindex3D = fevcurrentindex3D - 3;
                                    } else if (dragSpeed > 1.2) {
                                        fevcurrentindex3D = fevcurrentindex3D - 2;
                                    } else {
                                        fevcurrentindex3D = fevcurrentindex3D - 1;
                                    }
                                    currentindex3D = fevcurrentindex3D;
                                    if (currentindex3D < 0) {
                                        currentindex3D = 0;
                                    }
                                    img3d.setImageBitmap(BitmapList.get(currentindex3D));
                                }
                                fevleftorright3D = -1;
                                lastStepPoint_3d = x;
                            }
                        }
                    }
                    // Each event, stepped or not, becomes the reference for the next speed and
                    // direction.
                    lastEventTime3d = now;
                    fevpoint_3d = x;
                } else {
                    lastEventTime3d = now;
                    fevpoint_3d = x;
                }
                return true;
            }
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_photo_view;
    }

    /**
     * Handles the two picker results: request 1001 carries chosen videos and 1002 chosen 3D
     * pictures, both under the "selectItems" key. Uploads run on new threads because uploadFile
     * blocks on each upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1001 && resultCode == RESULT_OK) {
            final List<String> photos = data.getStringArrayListExtra("selectItems");
            // 视频结果

            if (null != photos && photos.size() > 0) {
                try {
                Toast toast = Toast.makeText(getApplicationContext(), photos.get(0), Toast.LENGTH_LONG);
                toast.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFileOSS(photos);
                    }
                }).start();
                }catch (Exception e) {}
            }

        } else if(requestCode == 1002 && resultCode == RESULT_OK) {
            final List<String> dpic = data.getStringArrayListExtra("selectItems");
            // 3D图结果

            if (null != dpic && dpic.size() > 0) {
                try {
                    Toast toast = Toast.makeText(getApplicationContext(), String.valueOf(dpic.size())+"个被选择。", Toast.LENGTH_LONG);
                    toast.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadFile(dpic);
                        }
                    }).start();

                }catch (Exception e) {}
            }
        }
    }

    /**
     * Removes the current page locally. With one picture left it posts the close tag instead;
     * otherwise it drops the same index from all six lists and posts the tag that rebuilds the
     * adapter. With five pages, deleting index 4 (the last) sets mPos to 0; deleting index 1
     * leaves mPos as it was, so the rebuilt pager opens at mPos again.
     */
    private void deleteData() {
        if (imageList.size()<=1){
            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;

            s1.obj = "删除图片完成";
            handleross.sendMessage(s1);
        }else {
            int pos = photoViewpager.getCurrentItem();
            if (pos == imageList.size() - 1) {
                mPos = 0;
            }
            imageList.remove(pos);
            videoList.remove(pos);
            p3dList.remove(pos);
            editList.remove(pos);
            waresIdList.remove(pos);
            picIdList.remove(pos);
            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;

            s1.obj = "删除图片成功";
            handleross.sendMessage(s1);
        }

    }

    /**
     * Installs the toolbar as the action bar with an up arrow; the navigation click goes through
     * onBackPressed, so a full-screen video is closed first.
     */
    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        photoViewpager = (ViewPager) findViewById(R.id.photo_viewpager);
        mTvIndicator = (TextView) findViewById(R.id.tv_indicator);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Reads the six lists and the owner id from the intent; each list has to be present and
     * non-empty, since entry 0 of editList and imageList is read here and in onInitialization. The
     * first indicator text is entry 0's detail, or mPos+1 over the count, for example "3/5" for
     * mPos 2.
     */
    private void initData() {
        imageList = getIntent().getStringArrayListExtra("image");
        videoList = getIntent().getStringArrayListExtra("isvideo");
        p3dList = getIntent().getStringArrayListExtra("is3d");
        editList = getIntent().getStringArrayListExtra("property");
        waresIdList = getIntent().getStringArrayListExtra("waresId");
        picIdList = getIntent().getStringArrayListExtra("Id");
        openidphoto = getIntent().getStringExtra("openId");
        mPos = getIntent().getIntExtra("pos",0);

        String dd=editList.get(0);
        if (dd != null && !dd.isEmpty() && dd.length() > 1){
            mTvIndicator.setText(dd);
        }else {
            mTvIndicator.setText(mPos + 1 + "/" + imageList.size());
        }
    }

    /**
     * Builds a fresh adapter over imageList and reopens at mPos; used at start and after each
     * deletion. A long press asks to save the current picture, checking storage permission first
     * and otherwise requesting it so onRequestPermissionsResult can finish the save; a tap starts
     * the same share flow as the share menu item.
     */
    private void setAdapter() {
        PhotoViewPagerAdapter adapter = new PhotoViewPagerAdapter(this, imageList);
        photoViewpager.setAdapter(adapter);
        photoViewpager.setCurrentItem(mPos);
        adapter.setOnClickListener(new PhotoViewPagerAdapter.onImageLayoutListener() {
            public void setLongClick(String adapterModelList) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewActivity.this);
                builder.setMessage(getString(R.string.ask_saving_picture));
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
                            saveImage();
                        } else {
                            requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISS_REQUEST_CODE);
                        }
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

            public void setOnImageOnClik() {
                Message s1 = Message.obtain();
                s1.what = 0x01;
                s1.arg1 = 2;
                s1.arg2 = 3;

                s1.obj = "请求分享图片";
                handleross.sendMessage(s1);
                qrcode();
            }
        });
    }

    /**
     * Sets the image at saveImgUrl as wallpaper through RxImage on the main-thread scheduler; both
     * the result and any error are discarded.
     */
    private void setWallpaper() {
        RxImage.setWallPaper(this, saveImgUrl).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            public void call(Boolean aBoolean) {
            }
        }, new Action1<Throwable>() {
            public void call(Throwable throwable) {
            }
        });
    }

    /**
     * Downloads saveImgUrl through RxImage and reports on the main thread; the success toast names
     * the EnjoyLife folder under external storage rather than the returned Uri. The subscription
     * is handed to addSubscription of the base class.
     */
    private void saveImage() {
        addSubscription(RxImage.saveImageAndGetPathObservable(this, saveImgUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Uri>() {
                          public void call(Uri uri) {
                              File appDir = new File(Environment.getExternalStorageDirectory(), "EnjoyLife");
                              String pictureHasSaveTo = String.format(getString(R.string.picture_has_save_to), appDir.getAbsolutePath());
                              Toast toast=Toast.makeText(getApplicationContext(),pictureHasSaveTo,Toast.LENGTH_LONG);
                              toast.show();
                          }
                      }, new Action1<Throwable>() {
                          public void call(Throwable throwable) {
                              Toast toast=Toast.makeText(getApplicationContext(),"图片保存失败",Toast.LENGTH_LONG);
                              toast.show();
                          }
                      }
                ));
    }

    /**
     * Inflates menu_more, whose items onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_more,menu);
        return true;
    }

    /**
     * Handles the menu. The two upload items call checkOSS first, which only starts a credential
     * request, then open the picker; the upload code later needs oss to have been built while the
     * user was choosing.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up to 100 images for a 3D set, returned under request code 1002.
            case R.id.menu_setting_3d:
                checkOSS();
                ImagePicker.getInstance()
                    .setTitle("选择上传图片")
                    .showCamera(true)
                    .showImage(true)
                    .showVideo(false)
                    .setMaxCount(100)
                    .setImageLoader(new GlideLoader())
                    .start(PhotoViewActivity.this,1002);
                return true;

            // A single video, returned under request code 1001.
            case R.id.menu_setting_vidoe:
                checkOSS();
                ImagePicker.getInstance()
                        .setTitle( "选择上传视频")
                        .showCamera(true)
                        .showImage(false)
                        .showVideo(true)
                        .setMaxCount(1)
                        .setImageLoader(new GlideLoader())
                        .start(PhotoViewActivity.this,1001);
                return true;

            // Sends the typed text as the current page's remarks, with its wares id as goodsId.
            // Any reply, whatever it says, stores the text locally and refreshes the indicator; a
            // network failure is only logged.
            case R.id.menu_save:
                final EditText et = new EditText(this);
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("请输入详情");
                builder2.setView(et);
                builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String xqstring = et.getText().toString();
                        String picIds=waresIdList.get(photoViewpager.getCurrentItem());

                        Map<String, String> dataMap = new HashMap<String, String>();
                        dataMap.put("openId", openidphoto);
                        dataMap.put("goodsId", picIds);
                        dataMap.put("remarks", xqstring);

                        OkHttp3Util.doPost("https://app-server.example/pfc/api/pic/edit", dataMap, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("+++", "onFailure: "+e.getMessage());
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Log.e("+++", "onResponse: "+response.body().string());
                            // Uses the page current when the reply arrives.
                            editList.set(photoViewpager.getCurrentItem(),xqstring);
                            Message s1 = Message.obtain();
                            s1.what = 0x01;
                            s1.arg1 = 2;
                            s1.arg2 = 3;

                            s1.obj = "详情保存成功";
                            handleross.sendMessage(s1);
                        }
                        });
                    }
                });
                builder2.setNegativeButton("取消", null);
                builder2.show();
                return true;

            case R.id.menu_share:
                // Shows the share overlay before the request so progress appears at once.
                Message s1 = Message.obtain();
                s1.what = 0x01;
                s1.arg1 = 2;
                s1.arg2 = 3;

                s1.obj = "请求分享图片";
                handleross.sendMessage(s1);
                qrcode();
                return true;

            case R.id.menu_delete:
                // After confirmation sends the current page's picture id; the local removal then
                // follows on any reply.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("确定要删除图片吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String picIds=picIdList.get(photoViewpager.getCurrentItem());

                        Map<String, String> dataMap = new HashMap<String, String>();
                        dataMap.put("openId", openidphoto);
                        dataMap.put("picIds", picIds);

                        OkHttp3Util.doPost("https://app-server.example/pfc/api/pic/picDelete", dataMap, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("+++", "onFailure: "+e.getMessage());
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                             Log.e("+++", "onResponse: "+response.body().string());
                             // Removes the picture locally on any reply, whatever the server's
                             // message, on the main thread that the pager reads the lists on.
                             runOnUiThread(new Runnable() {
                                 public void run() {
                                     deleteData();
                                 }
                             });
                            }
                        });

                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gives the video player first chance at Back, so closing a full-screen video does not also
     * close the screen.
     */
    public void onBackPressed() {
        if (!JCVideoPlayer.backPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any playing video when the screen leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * Continues the save started from the long-press dialog once permissions come back; if any is
     * refused, showTipsDialog from the base class is shown instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(PERMISS_REQUEST_CODE == requestCode) {
            boolean isAllGranted = checkPermissions(permissions);
            if(isAllGranted) {
                saveImage();
            } else {
                showTipsDialog();
            }
        }
    }

    /**
     * Loads the owner's avatar URL and nickname from the first element of the returned data array.
     * On a network failure, a non-success reply or bad JSON the fields keep their old values, so
     * touxiangPath may still be null when a share starts.
     */
    protected void readpic(){
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("buyersOpenId", openidphoto);

        OkHttp3Util.doPost("https://app-server.example/pfc/api/seller/onlybuyersinformation", dataMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("+++", "onFailure: "+e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    JSONObject object = new JSONObject(json);

                    String msg=object.getString("msg");
                    if (msg.equals("请求成功")) {

                        String data = object.getString("data");
                        JSONArray object2 = new JSONArray(data);
                        touxiangPath=object2.getJSONObject(0).getString("wxPic");
                        nickname=object2.getJSONObject(0).getString("wxNickname");
                        Log.d("readpic--onResponse", "nickname:"+nickname+"touxiangfilepath: "+touxiangPath);

                    }else {
                        Log.e("---readpic", "msg: "+msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSONException", "onResponse: "+e.toString() );
                }
            }
        });

    }

    /**
     * Asks the server for a QR code image for the current page. A success reply hands its path to
     * sendbmpToWx, which runs on this callback thread and blocks on downloads. A network failure
     * posts the network-error and share-failed tags, a non-success reply posts share-failed, and
     * bad JSON posts both, so the overlay closes in each case.
     */
    private void qrcode() {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("openId", openidphoto);
        dataMap.put("waresId", waresIdList.get(photoViewpager.getCurrentItem()));
        OkHttp3Util.doPost("https://app-server.example/pfc/api/qrcode/createimgwaresId", dataMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TPush", "onFailure: "+e.getMessage());
                e.printStackTrace();

                Message s1 = Message.obtain();
                s1.what = 0x01;
                s1.arg1 = 2;
                s1.arg2 = 3;
                s1.obj = "服务无法连接，请检查网络";
                handleross.sendMessage(s1);

                Message s2 = Message.obtain();
                s2.what = 0x01;
                s2.arg1 = 2;
                s2.arg2 = 3;
                s2.obj = "请求分享图片失败";
                handleross.sendMessage(s2);



            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean sent=false;
                try {
                    String json = response.body().string();
                    JSONObject object = new JSONObject(json);

                    String msg=object.getString("msg");
                    if (msg.equals("请求成功")) {

                        String data = object.getString("data");
                        JSONObject object2 = new JSONObject(data);
                        String cc = object2.getString("path");

                        Log.d("TPush", "onResponse: "+cc);

                        Message s1 = Message.obtain();
                        s1.what = 0x01;
                        s1.arg1 = 2;
                        s1.arg2 = 3;

                        s1.obj = "请求分享图片成功";
                        handleross.sendMessage(s1);

                        sendbmpToWx(cc);
                        sent=true;
                    }else {
                        Log.e("---instellsts", "msg: "+msg);
                    }
                    if (sent == false ){
                        Message s1 = Message.obtain();
                        s1.what = 0x01;
                        s1.arg1 = 2;
                        s1.arg2 = 3;

                        s1.obj = "请求分享图片失败";
                        handleross.sendMessage(s1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("TPush", "onResponse: "+e.toString() );
                    Message s1 = Message.obtain();
                    s1.what = 0x01;
                    s1.arg1 = 2;
                    s1.arg2 = 3;

                    s1.obj = "请求分享图片失败";
                    handleross.sendMessage(s1);


                    Message s2 = Message.obtain();
                    s2.what = 0x01;
                    s2.arg1 = 2;
                    s2.arg2 = 3;
                    s2.obj = "服务无法连接，请检查网络";
                    handleross.sendMessage(s2);
                }

            }
        });

    }

    /**
     * Composes and sends the share image. Avatar, QR code and background are downloaded
     * synchronously, so it must run off the main thread. The background is cropped to a 1080 px
     * square, a banner resource is stretched over its bottom strip, the QR code goes at the right
     * end of that strip and the round avatar in the QR code's centre. A progress tag follows each
     * step; an exception, such as a null bitmap from a failed download, ends in the catch block,
     * which closes the overlay and shows the network error.
     */
    private void sendbmpToWx(String qrcodepath) {
        try {
            Log.d("TPush", "sendbmpToWx(path):============bmptouxiang:"+touxiangPath);

            // 下载头像
            Bitmap bmptouxiang = getImageBitmap(touxiangPath);

            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;

            s1.obj = "请求分享图片成功";
            handleross.sendMessage(s1);


            // 下载二维码
            Bitmap qrbitmap = getImageBitmap("https://app-server.example"+qrcodepath);

            Message s2 = Message.obtain();
            s2.what = 0x01;
            s2.arg1 = 2;
            s2.arg2 = 3;
            s2.obj = "请求分享图片成功";
            handleross.sendMessage(s2);

            // Banner drawn along the bottom of the image, and also the source of the thumbnail.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fenxiang);
            // 下载背景图
            Bitmap tubitmap = getImageBitmap(saveImgUrl);
            // 裁成1080*1080
            tubitmap = resizeBitmaplb(tubitmap,piclimitwidth,piclimitwidth).copy(Bitmap.Config.ARGB_8888, true);
            Message s3 = Message.obtain();
            s3.what = 0x01;
            s3.arg1 = 2;
            s3.arg2 = 3;
            s3.obj = "请求分享图片成功";
            handleross.sendMessage(s3);

            // Canvas requires tubitmap to be mutable; the copy above always is.
            Canvas canvas = new Canvas(tubitmap);
            Paint photoPaint = new Paint();
            photoPaint.setColor(Color.BLACK);
            // Banner box runs from (40,840) to (1040,1040): 1000 by 200 px, 40 px in from the
            // left, right and bottom.
            Rect dstRect1 = new Rect(40, 840, 1080-40, 1080-40);
            canvas.drawBitmap(bitmap, null, dstRect1, photoPaint);
            Message s4 = Message.obtain();
            s4.what = 0x01;
            s4.arg1 = 2;
            s4.arg2 = 3;
            s4.obj = "请求分享图片成功";
            handleross.sendMessage(s4);

            // QR box is (840,840) to (1040,1040), a 200 px square at the right end of the banner.
            Rect dstRect = new Rect(1080-200-40, 840, 1080-40, 1080-40);
            canvas.drawBitmap(qrbitmap, null, dstRect, photoPaint);
            Message s5 = Message.obtain();
            s5.what = 0x01;
            s5.arg1 = 2;
            s5.arg2 = 3;
            s5.obj = "请求分享图片成功";
            handleross.sendMessage(s5);

            bmptouxiang = toRoundBitmap(bmptouxiang);
            // Avatar box is (896,896) to (984,984), an 88 px square whose centre at 940 matches
            // the QR box centre, so the avatar sits in the middle of the code.
            Rect dstRect2 = new Rect(1080-88-96, 1080-88-96, 1080-96, 1080-96);
            canvas.drawBitmap(bmptouxiang, null, dstRect2, photoPaint);
            Message s6 = Message.obtain();
            s6.what = 0x01;
            s6.arg1 = 2;
            s6.arg2 = 3;
            s6.obj = "请求分享图片成功";
            handleross.sendMessage(s6);

            WXImageObject imgObj = new WXImageObject(tubitmap);
            Log.d("TPush", "sendbmpToWx(path):============bmp.getByteCount():"+bitmap.getByteCount());

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // The thumbnail is scaled from the banner resource to fit 300 by 300, then compressed
            // toward 32000 bytes.
            Bitmap thumbBmp = resizeBitmap(bitmap,300,300);
            // 设置微信缩略图
            msg.thumbData = bitmap2Bytes(thumbBmp,32000);
            Log.d("TPush", "sendbmpToWx(path):============msg.thumbData:"+msg.thumbData.length);
            thumbBmp.recycle();

            Message s7 = Message.obtain();
            s7.what = 0x01;
            s7.arg1 = 2;
            s7.arg2 = 3;
            s7.obj = "请求分享图片成功";
            handleross.sendMessage(s7);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Transaction id is "img" followed by the current millisecond count.
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Posts to the timeline scene rather than to a chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);

            // Completion is posted after sendReq whatever it returns.
            Message s8 = Message.obtain();
            s8.what = 0x01;
            s8.arg1 = 2;
            s8.arg2 = 3;
            s8.obj = "请求分享图片完成";
            handleross.sendMessage(s8);
        }catch (Exception e){
            e.printStackTrace();
            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;
            s1.obj = "请求分享图片完成";
            handleross.sendMessage(s1);

            Message s2 = Message.obtain();
            s2.what = 0x01;
            s2.arg1 = 2;
            s2.arg2 = 3;
            s2.obj = "服务无法连接，请检查网络";
            handleross.sendMessage(s2);
            Log.e("TPush", "sendbmpToWx(path):============Exception:"+e.toString());
        }

    }

    /**
     * Prefixes the current millisecond count with type; a null type gives the bare number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Downloads and decodes an image over a blocking HttpURLConnection, so callers must be on a
     * worker thread. It returns null for a malformed URL, an I/O error or data BitmapFactory
     * cannot decode; the errors are only printed.
     */
    public Bitmap getImageBitmap(String url) {
        URL imgUrl = null;
        Bitmap bitmap = null;
        try {
            imgUrl = new URL(url);
            try {
                HttpURLConnection conn = (HttpURLConnection) imgUrl
                        .openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns a square ARGB_8888 image whose side is the shorter edge, clipped to a circle with
     * transparent corners: a grey circle is drawn first, then SRC_IN keeps the source only where
     * the circle is. Wide images are cropped from the centre, tall ones use the top square.
     * Example: 120 by 80 gives radius 40, clip 20, source (20,0) to (100,80) and an 80 px output.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
        if (width <= height) {
            // Integer division: a side of 81 gives radius 40, so the circle stops one pixel short
            // of the right and bottom edges.
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
        final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
//按原图比例显示图片
        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }

    /**
     * Centre-crops to a square of the shorter side, then scales to width by height; a bitmap
     * already that exact size is returned as the same object. Example: 1920 by 1080 crops x from
     * 420 to 1500, giving 1080 by 1080 before scaling.
     */
    public Bitmap resizeBitmaplb(Bitmap originbmp, int width, int height) {
        int bmpWidth = originbmp.getWidth();
        int bmpHeight = originbmp.getHeight();
        if (bmpWidth == width && bmpHeight == height) {
            return originbmp;
        }
        Bitmap bmp = null;
        if ( bmpWidth == bmpHeight ) {
            bmp = Bitmap.createScaledBitmap(originbmp,width,height,true);
        }else {
            if (bmpWidth < bmpHeight) {
                bmp = Bitmap.createBitmap(originbmp,0,(bmpHeight-bmpWidth)/2,bmpWidth,bmpWidth);

            }else {
                bmp = Bitmap.createBitmap(originbmp,(bmpWidth-bmpHeight)/2,0,bmpHeight,bmpHeight);
            }
            bmp = Bitmap.createScaledBitmap(bmp,width,height,true);
        }


        return bmp;
    }

    /**
     * Fits a bitmap inside width by height keeping its aspect ratio, first by width and then, if
     * still too tall, by height; one strictly smaller in both is returned unchanged. Into 1080 by
     * 1920: 1080 by 4000 keeps width 1080, then 4000/1920 ≈ 2.083 shrinks the width to 518, giving
     * 518 by 1920; 2160 by 3840 halves to 1080 by 1920.
     */
    public Bitmap resizeBitmap(Bitmap originbmp, int width, int height) {
        int bmpWidth = originbmp.getWidth();
        int bmpHeight = originbmp.getHeight();

        if (bmpWidth < width && bmpHeight < height) {
            return originbmp;
        }

        // 先按宽度等比缩放，仍超高时再按高度等比缩放
        if (bmpWidth > width) {
            double scaleByWidth = (bmpWidth * 1.0)/width;
            bmpHeight = (int)Math.floor(bmpHeight/scaleByWidth);
        } else {
            width = bmpWidth;
        }
        if (bmpHeight > height) {
            double scaleByheight = (bmpHeight * 1.0)/height;
            width = (int)Math.floor(width/scaleByheight);
        } else {
            height = bmpHeight;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(originbmp, width, height, true);
        return bitmap;
    }

    /**
     * Converts dp to px rounding to nearest: 15 dp at density 2.75 is 41.25, plus 0.5, truncated
     * to 41.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Makes sure OSS credentials exist and are current, but asynchronously: it only starts
     * instellsts, which builds oss later. A refresh is requested when the clock is not strictly
     * before Expiration. A null or unparsable Expiration throws inside comparetime and is
     * swallowed, leaving the existing client in place.
     */
    protected void checkOSS() {
        if (oss == null) {
            instellsts();
        }else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");//设置日期格式
            // UTC so the formatted clock is in the same zone as Expiration, which ends in Z.
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String systime = df.format(new Date());
            try {
                if (comparetime(systime, Expiration) == false) {
                    instellsts();
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * True only when systime is strictly earlier than oldtime; equal times give false. The quoted
     * Z is literal text, so both strings are parsed in the same default zone, which keeps the
     * comparison right for two UTC strings.
     */
    public boolean comparetime(String systime,String oldtime) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date systimes = sdf.parse(systime);
        Date oldtimes = sdf.parse(oldtime);

        if(systimes.before(oldtimes)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Builds the OSS client from the current STS fields with 15 s connection and socket timeouts,
     * at most 5 concurrent requests and 2 retries. The three credential fields must be set first,
     * which instellsts does before calling it.
     */
    protected void instellOSS() {
        String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        OSSLog.enableLog();

        OSSStsTokenCredentialProvider mCredentialProvider = new OSSStsTokenCredentialProvider(
                AccessKeyId, SecretKeyId, SecurityToken);
        oss = new OSSClient(getApplicationContext(),endpoint , mCredentialProvider,conf);
    }

    /**
     * Fetches temporary credentials with a GET; on an exact success reply it copies token, key
     * pair, expiration, bucket and path into fields, then builds the client. Failures and other
     * replies are only logged and leave oss as it was.
     */
    protected void instellsts() {

        OkHttp3Util.doGet("https://app-server.example/pfc/api/common/GenTempOss", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("+++", "onFailure: "+e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    JSONObject object = new JSONObject(json);
                    String msg=object.getString("msg");
                    if (msg.equals("请求成功")) {
                        String data = object.getString("data");
                        JSONObject object2 = new JSONObject(data);
                        SecurityToken=object2.getString("SecurityToken");
                        AccessKeyId=object2.getString("AccessKeyId");
                        SecretKeyId=object2.getString("AccessKeySecret");
                        Expiration=object2.getString("Expiration");
                        BucketName=object2.getString("BucketName");
                        BucketPath=object2.getString("BucketPath");
                        instellOSS();
                    }else {
                        Log.e("---instellsts", "msg: "+msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("JSONException", "onResponse: "+e.toString() );
                }
            }
            });
    }

    /**
     * Uploads one picture synchronously under BucketPath plus fileName after shrinking it with
     * zipbmpTobyte, so it runs on uploadFile's worker thread. Success posts an in-progress tag the
     * handler ignores; a missing client or any OSS error posts the network-error tag. Nothing is
     * returned, so uploadFile carries on whatever happens.
     */
    protected void uploadFileOSSbyte(String sourcefileUrl, String fileName) {

        if (oss == null) {

            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;
            s1.obj = "服务无法连接，请检查网络";
            handleross.sendMessage(s1);
            return;
        }

        byte[] picdata =zipbmpTobyte(sourcefileUrl);
        PutObjectRequest put = new PutObjectRequest(BucketName, BucketPath+fileName, picdata);
        try {
            oss.putObject(put);
            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;
            s1.obj = "图片正在上传";
            handleross.sendMessage(s1);
            return;
        } catch (ClientException e) {

            e.printStackTrace();
            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;
            s1.obj = "服务无法连接，请检查网络";
            handleross.sendMessage(s1);
            return;
        } catch (ServiceException e) {

            Log.e("RequestId", e.getRequestId());
            Log.e("ErrorCode", e.getErrorCode());
            Log.e("HostId", e.getHostId());
            Log.e("RawMessage", e.getRawMessage());
            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;
            s1.obj = "服务无法连接，请检查网络";
            handleross.sendMessage(s1);
            return;

        }
    }

    /**
     * Uploads a list of videos one at a time: each success reports the file to the server, removes
     * the head and calls itself on the rest, and empty entries are dropped the same way. The list
     * is changed in place, so callers pass one they do not need afterwards. A failed upload ends
     * the chain without the finished tag.
     */
    protected void uploadFileOSS(final List<String> sourcefileUrl) {

        if (oss == null) {

            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;
            s1.obj = "服务无法连接，请检查网络";
            handleross.sendMessage(s1);
            return;
        }

        if (sourcefileUrl.size() <= 0) {

            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;

            // Reached once every file has been uploaded, or at once for an empty list.
            s1.obj = "完成上传";
            handleross.sendMessage(s1);

            return;
        }

        if (TextUtils.isEmpty(sourcefileUrl.get(0))){
            sourcefileUrl.remove(0);
            uploadFileOSS(sourcefileUrl);
            return;
        }

        Message s1 = Message.obtain();
        s1.what = 0x01;
        s1.arg1 = 2;
        s1.arg2 = 3;

        s1.obj = "正在上传";
        handleross.sendMessage(s1);

        // The name is the last 13 digits of the current milliseconds plus a six-digit random
        // number from 100000 to 999999: millis 1234567890123 and random 0.5 give
        // 1234567890123550000.mp4.
        String str = String.valueOf(System.currentTimeMillis());
        int b=13;
        if (str.length() < 13){
            b=str.length();
        }

        String randomnp = String.valueOf((int) ((Math.random() * 9 + 1) * 100000))+".mp4";

        String filename = str.substring(str.length() - b) + randomnp;
        String imageurl = "https://media-bucket.example/video/" + filename;

        Log.e("PutObject", "uploadFileOSS:"+sourcefileUrl.size() );
        // The object key uses the fixed video/ prefix rather than BucketPath, matching the URL
        // reported to the server.
        PutObjectRequest put = new PutObjectRequest(BucketName, "video/" + filename, sourcefileUrl.get(0));

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // 再处理其他的服务器
                Log.e("PutObject", "UploadSuccess:"+filename);
                Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("openId", openidphoto);
                dataMap.put("ossUrl", imageurl);
                // Wares id of the page current when the upload finishes.
                dataMap.put("waresId", waresIdList.get(photoViewpager.getCurrentItem()));
                OkHttp3Util.doPost("https://app-server.example/pfc/api/seller/addVideo", dataMap, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("+++", "onFailure: "+e.getMessage());
                        e.printStackTrace();

                        Message s1 = Message.obtain();
                        s1.what = 0x01;
                        s1.arg1 = 2;
                        s1.arg2 = 3;

                        s1.obj = "服务无法连接，请检查网络";
                        handleross.sendMessage(s1);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.e("+++", "onResponse: "+response.body().string());
                    }
                });
                // The next upload starts without waiting for the server's reply.
                sourcefileUrl.remove(0);
                uploadFileOSS(sourcefileUrl);

            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {

                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    Message s1 = Message.obtain();
                    s1.what = 0x01;
                    s1.arg1 = 2;
                    s1.arg2 = 3;

                    s1.obj = "服务无法连接，请检查网络";
                    handleross.sendMessage(s1);
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("uploadFileOSS-ErrorCode", serviceException.getErrorCode());
                    Log.e("uploadFileOSS-RequestId", serviceException.getRequestId());
                    Log.e("uploadFileOSS-HostId", serviceException.getHostId());
                    Log.e("uploadFile-RawMessage", serviceException.getRawMessage());

                }
            }
        });

    }

    /**
     * Uploads a set of 3D pictures in order, each synchronously through uploadFileOSSbyte and
     * named like the video upload but ending in .jpg, collecting the names as
     * {"1":"name1","2":"name2",...} in filenames. It then posts that text with the page's wares id
     * and tag 1; any reply posts the tag that marks the page as having 3D frames. The list has to
     * be non-empty: with none, the loop adds nothing and only the closing brace is appended to
     * whatever filenames held.
     */
    protected void uploadFile(final List<String> sourcefileUrl) {
        for (int i = 0; i < sourcefileUrl.size(); i++) {

            String randomnp = String.valueOf((int) ((Math.random() * 9 + 1) * 100000))+".jpg";

            String str = String.valueOf(System.currentTimeMillis());
            int b = 13;
            if (str.length() < 13) {
                b = str.length();
            }

            String fil = str.substring(str.length() - b) + randomnp;
            String fileurl = sourcefileUrl.get(i);

            // The first entry opens the brace; later ones are joined with a comma.
            if (0 == i) {
                filenames = "{\"" + String.valueOf(i + 1) + "\":\"" + fil + "\"";
            } else {
                filenames = filenames + ",\"" + String.valueOf(i + 1) + "\":\"" + fil + "\"";
            }
            uploadFileOSSbyte(fileurl,fil);
        }
        filenames = filenames + "}";
        Log.e("+++", "filenames: "+filenames);

        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("openId", openidphoto);
        dataMap.put("ossurl", filenames);
        dataMap.put("waresId", waresIdList.get(photoViewpager.getCurrentItem()));
        dataMap.put("tag", "1");

        OkHttp3Util.doPost("https://app-server.example/pfc/api/seller/add3D", dataMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("+++", "onFailure: "+e.getMessage());
                e.printStackTrace();

                Message s1 = Message.obtain();
                s1.what = 0x01;
                s1.arg1 = 2;
                s1.arg2 = 3;

                s1.obj = "服务无法连接，请检查网络";
                handleross.sendMessage(s1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("+++", "onResponse: "+response.body().string());
                Message s1 = Message.obtain();
                s1.what = 0x01;
                s1.arg1 = 2;
                s1.arg2 = 3;

                s1.obj = "图片上传完成";
                handleross.sendMessage(s1);
            }
        });

    }

    /**
     * Decodes a file, fits it within 1080 by 1920 and compresses it toward 400000 bytes of JPEG.
     * The intermediate bitmap is recycled; any exception, such as a file that does not decode,
     * gives null.
     */
    private byte[] zipbmpTobyte(String urlpath) {
        byte[] resData = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(urlpath);
            bitmap = resizeBitmap(bitmap,piclimitwidth,piclimitheight);
            resData = bitmap2Bytes(bitmap,piclimitlength);
            bitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resData;
    }

    /**
     * Compresses to JPEG from quality 100, stepping down by 10 until the result fits dst bytes or
     * quality reaches 10, so at most ten compressions; the last attempt is returned even if still
     * too large. Example: if 100 and 90 are over and 80 fits, the quality-80 bytes are returned.
     */
    public static byte[] bitmap2Bytes(Bitmap bm, int dst) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] bMapArray = baos.toByteArray();
        while (bMapArray.length > dst && quality > 10) {
            baos.reset();
            quality -= 10;
            bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            bMapArray = baos.toByteArray();
            if (bMapArray.length <= dst) break;
        }
        return baos.toByteArray();
    }

    /**
     * Runs on a worker thread. It clears or creates BitmapList, posts the tag that sizes the bar,
     * then downloads each name in order. Frames that fail to decode are left out, but each name
     * still advances the bar, so it reaches its maximum; the final tag shows frame 0, or the pager
     * when no frame decoded. A null or empty array posts nothing.
     */
    private void get3d(String[] imgurl) {
        Bitmap bitmap;
        if (imgurl != null && imgurl.length > 0) {
            if (BitmapList==null) {
                BitmapList = new ArrayList<Bitmap>();
            }else{
                BitmapList.clear();
            }
            Message s1 = Message.obtain();
            s1.what = 0x01;
            s1.arg1 = 2;
            s1.arg2 = 3;

            s1.obj = "请求3D地址成功";
            handleross.sendMessage(s1);

            for (int i = 0; i < imgurl.length; i++) {
                try {
                    // Each frame name is appended to the fixed media host.
                    bitmap = getImageBitmap("https://media-bucket.example/"+imgurl[i]);
                    if (bitmap != null){
                        BitmapList.add(bitmap);
                    }

                    Message s2 = Message.obtain();
                    s2.what = 0x01;
                    s2.arg1 = 2;
                    s2.arg2 = 3;

                    s2.obj = "下载3D图片成功";
                    handleross.sendMessage(s2);
                }catch (Exception e){}
            }

                Message s3 = Message.obtain();
                s3.what = 0x01;
                s3.arg1 = 2;
                s3.arg2 = 3;

                s3.obj = "下载3D图片完成";
                handleross.sendMessage(s3);
            }
    }
}
