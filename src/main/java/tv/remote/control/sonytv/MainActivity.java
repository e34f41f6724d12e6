/*
 * Runs a TV remote-control screen: a touch on the remote image becomes a key by reading the
 * background bitmap's pixel color under the finger, and that color selects either an IRCC code
 * posted as SOAP over HTTP to the TV or an infrared pattern sent through the phone's emitter,
 * depending on the interfaceType preference. A TV is found by SSDP discovery, picked in
 * DevicesDialog and paired on a worker thread, and the resulting Device is kept as JSON under the
 * "device" preference, which later requests read from memory. The power key asks the TV for its
 * power status and, when it reports standby or its request fails, broadcasts wake-on-LAN packets
 * and posts setPowerStatus. Interstitial ads and a rate prompt are gated by timestamps kept in the
 * same preferences. Fields such as device, pairing, pairStep, responded, authorized and hadError
 * are shared between the UI thread, AsyncTask workers and plain threads without locking.
 */
package tv.remote.control.sonytv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.ConsumerIrManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amazon.admob_adapter.APSAdMobCustomInterstitialEvent;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.amazon.device.ads.MRAIDPolicy;
import com.amazon.device.ads.SDKUtilities;
import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.google.ads.util.Devices;
import com.google.ads.util.IrCodes;
import com.google.ads.util.IrccCodes;
import com.google.ads.util.mediation.ApiUtils;
import com.google.ads.util.mediation.SAPIService;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.mopub.mobileads.util.IServices;
import com.mopub.mobileads.util.Services;
import com.mopub.volley.Request;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.StringRequest;
import com.mopub.volley.toolbox.Volley;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import devicelist.DevicesAdapter;
import devicelist.DevicesDialog;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import search.DiscoveryClient;

import ssdp.DiscoveryListener;
import ssdp.SearchTarget;
import ssdp.SsdpMessage;

import tools.ArpTable;
import tools.DeviceEntry;
import tools.MenuDialog;
import tools.MenuOption;
import tools.PairingDialog;

import tv.remote.control.sonytv.sony.Result;
import tv.remote.control.sonytv.sony.SonyException;
import tv.remote.control.sonytv.sony.SystemResponse;

import upnp.UpnpDevice;

/**
 * The HTTP helpers below block, and every shown caller runs them on an AsyncTask worker or on the
 * thread started by pairWith.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Sent as the User-Agent header by sendSoap, sendPowerOn, sendWolMode, getWolOption,
     * getPowerStatus, registerAccess, registerDevice and sendBasicAuth.
     */
    private static final String userAgent = "Dalvik/1.6.0 (Linux; u; Android 7.0.0;GT";

    // name the app registers with on the TV
    private static final String appName = "SonyRemoteControl";

    /**
     * Shown by showPskPrompt once the pairing probe in continuePairing runs out of URL variants.
     * The key it tells the user to set must match the X-Auth-PSK value that sendSoap and
     * sendPowerOn send while device.isPsk() is true; changing one without the other breaks
     * pre-shared-key mode.
     */
    private static final String pskMessage = "If pairing is not working, then with some Bravia models it's also possible to use pre-shared key.\n\n1. Enable pre-shared key on your TV: [Settings] \u2192 [Network] \u2192 [Home Network Setup] \u2192 [IP Control] \u2192 [Authentication] \u2192 [Normal and Pre-Shared Key]\n\n2. Set pre-shared key(1234) on your TV: [Settings] \u2192 [Network] \u2192 [Home Network Setup] \u2192 [IP Control] \u2192 [Pre-Shared Key] \u2192 \"1234\"\n\nIf you press YES and later will decide not do use shared key, then just search/pair the TV again.\n\n";

    /**
     * Static, so it outlives a single activity instance. pairDevice and showAboutOrRate reset it
     * to an empty string, onCreate does so when status is 1, and DeviceInfoTask appends an empty
     * string.
     */
    private static String debugLog = "  \t\tpower\t\t\t \t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,65,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,4000,  \t\tvolUp\t\t\t\t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,4000,  \t\tvolDown\t\t\t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,4000,  \t\tchanUp\t\t\t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,65,23,65,23,4000,  \t\tchanDown  \t\t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,65,23,4000,  \t\ttvav              : 38600,360,173,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,65,23,23,23,23,23,65,23,23,23,65,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,4000,  \t\tmute              : 38600,360,173,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,65,23,23,23,23,23,23,23,23,23,65,23,23,23,23,23,23,23,65,23,65,23,65,23,65,23,23,23,65,23,65,23,65,23,4000,  \t\tmenu              : 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,23,23,65,23,23,23,23,23,23,23,65,23,65,23,65,23,65,23,23,23,65,23,4000,  \t\texit              : 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,65,23,23,23,65,23,23,23,23,23,65,23,65,23,65,23,23,23,65,23,23,23,65,23,65,23,4000,  \t\twindows\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,65,21,4673,  \t\tup\t\t\t \t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,65,23,4000,  \t\tleft\t\t\t \t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,65,23,65,23,65,23,4000,  \t\tright\t\t\t \t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,65,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,23,23,23,23,65,23,65,23,65,23,65,23,65,23,4000,  \t\tdown\t\t\t \t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,23,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,65,23,4000,  \t\tok\t\t\t \t: 38600,360,173,23,23,23,23,23,65,23,23,23,23,23,23,23,23,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,65,23,65,23,23,23,23,23,65,23,23,23,23,23,23,23,65,23,23,23,65,23,65,23,23,23,65,23,65,23,65,23,23,23,65,23,4000,  \t\tback\t\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,65,21,65,21,23,21,65,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,23,21,23,21,65,21,65,21,65,21,4673,  \t\tlast\t\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,65,21,65,21,23,21,65,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,23,21,23,21,65,21,65,21,65,21,4673,  \t\tstop\t\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,4673,  \t\tinfo\t\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,23,21,65,21,65,21,23,21,23,21,23,21,65,21,23,21,65,21,23,21,23,21,65,21,65,21,65,21,4673,  \t\trewind\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,65,21,4673,  \t\tplay\t\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,23,21,65,21,23,21,65,21,65,21,65,21,65,21,673,  \t\tforward\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,65,21,673,  \t\tskipForward\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,65,21,65,21,65,21,65,21,65,21,673,  \t\tskipBackward\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,23,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,65,21,673,  \t\tclear\t\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,65,21,65,21,673,  \t\tenter\t\t\t \t: 38600,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,23,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,65,21,65,21,65,21,673,  \t\tnum0\t\t\t\t: 38360,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,23,21,65,21,23,21,23,21,23,21,65,21,65,21,65,21,65,21,23,21,65,21,65,21,65,21,907,  \t\tnum1\t\t\t\t: 38360,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,65,21,23,21,65,21,65,21,65,21,907,  \t\tnum2\t\t\t\t: 38360,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,23,21,65,21,23,21,23,21,65,21,23,21,23,21,23,21,65,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,907,  \t\tnum3\t\t\t\t: 38236,360,171,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,892,  \t\tnum4\t\t\t\t: 38360,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,23,21,65,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,23,21,65,21,65,21,65,21,907,  \t\tnum5\t\t\t\t: 38360,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,65,21,23,21,65,21,23,21,65,21,23,21,23,21,23,21,23,21,65,21,23,21,65,21,23,21,65,21,65,21,65,21,907,  \t\tnum6\t\t\t\t: 38236,360,171,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,23,21,65,21,65,21,23,21,65,21,23,21,23,21,23,21,65,21,23,21,23,21,65,21,23,21,65,21,65,21,65,21,892,  \t\tnum7\t\t\t\t: 38236,360,171,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,65,21,65,21,65,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,23,21,65,21,23,21,65,21,65,21,65,21,892,  \t\tnum8\t\t\t\t: 38236,360,171,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,23,21,65,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,892,  \t\tnum9\t\t\t\t: 38360,360,172,21,23,21,23,21,65,21,23,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,65,21,65,21,65,21,65,21,65,21,65,21,23,21,23,21,65,21,65,21,23,21,23,21,23,21,23,21,65,21,65,21,23,21,23,21,65,21,65,21,65,21,907,";

    /**
     * Static flag set true in onResume and false in onPause and onDestroy.
     * showPendingInterstitial, endInterstitialShow and the IronSource close callback check it, so
     * an ad that finishes loading while the activity is in the background is not shown and a back
     * press is not replayed.
     */
    private static boolean resumed;
    // pixel color of the touched button on the remote image
    private int selectedKey = -1;
    // IR button codes
    private static Map irCodesByKey;

    /**
     * Maps the same pixel colors as irCodesByKey to IRCC code strings, which IrccSendTask
     * substitutes into soapTemplate. Static and rebuilt in each onCreate.
     */
    private static Map irccCodes;
    /**
     * True routes key presses to the TV over HTTP, false to the infrared emitter. The initial true
     * lasts only until onResume, which sets it from the interfaceType preference: "2" means
     * network, anything else, including the default "1", means infrared.
     */
    private boolean networkMode = true;
    /**
     * Infrared transmitter wrapper, created on the first infrared key press; onResume starts it
     * and onPause stops it when it exists.
     */
    private IServices services;
    /**
     * Null until the first infrared key press, when onKeyPress asks Devices.isPDevice once.
     * buildIrEntry reads it to decide whether pattern values are passed through or converted from
     * carrier cycles.
     */
    private Boolean isPdevice = null;

    private Vibrator vibrator;

    /**
     * Set to this in onCreate; showLoading and showMenu check activity.isFinishing() through it
     * before showing a dialog.
     */
    private MainActivity activity;

    private MediaPlayer beepPlayer;

    /**
     * Posts hideSignal 200 ms after a key press so the signal indicator blinks once per press.
     */
    private Handler signalHandler = new Handler();

    /**
     * Set by ACTION_SCROLL and cleared by ACTION_UP; in the scrolling layout a true value stops
     * that ACTION_UP from pressing a key.
     */
    private boolean touchHeld = false;

    /**
     * Progress marker written with 0 to 3 in many finally blocks; the only read shown is
     * onCreate's check for 1 before clearing debugLog.
     */
    private int status = 0;

    /**
     * Static. onBackPressed sets it when it shows the rate prompt instead of leaving; the prompt's
     * Maybe later button and the IronSource close callback then call onBackPressed again to finish
     * the exit, and maybeShowAds clears it at its end.
     */
    private static boolean adExitPending;
    /**
     * Default shared preferences; they hold the persisted Device under "device" and the ad and
     * rate timestamps first, second, STI, ENI, timeToRate and settings_time, all as epoch
     * milliseconds.
     */
    private SharedPreferences prefs;

    /**
     * True while a wake-on-LAN burst is in flight; onKeyPress ignores further power presses until
     * sendWolPacket finishes its last retry or IrccSendTask's power-on path ends.
     */
    private boolean turningOn;
    private boolean nonPersonalized;

    /**
     * When false, onPostResume skips the loading dialog and ads; onResume clears it whenever it
     * shows the about or rate dialog itself, so the two don't pile on top of each other.
     */
    private boolean resumeRefresh = true;

    /**
     * Guards registerWifiReceiver and unregisterWifiReceiver so neither runs twice in a row, since
     * unregistering a receiver that is not registered throws.
     */
    private boolean receiverRegistered = false;

    /**
     * Set true by the search worker and false by stopSearch. While true, startSearch only reopens
     * the picker, and the Wi-Fi receiver restarts discovery after a reconnect.
     */
    private boolean discoveryRunning = false;

    // keys of the discovered TVs
    private List deviceNames = new ArrayList();

    /**
     * Created by initDiscovery on the first startSearch and reused by later searches.
     */
    private DiscoveryClient discovery = null;

    /**
     * Replaced by each startSearch, acquired by the search worker and released in stopSearch; SSDP
     * replies are multicast, which Android's Wi-Fi stack filters out unless such a lock is held.
     */
    private WifiManager.MulticastLock multicastLock = null;

    private BroadcastReceiver wifiReceiver = null;

    /**
     * Rebuilt each time showDevicePicker runs; dismissing it calls stopSearch.
     */
    private DevicesDialog devicesDialog = null;

    /**
     * Holds discovered devices at the same indices as deviceNames, so a row number picked in the
     * dialog also indexes deviceNames.
     */
    private DevicesAdapter devicesAdapter = null;

    // discovery search cancellation
    private Future searchTask = null;

    /**
     * Delays the cancellation of searchTask by 500 ms after stopSearch asks discovery to stop.
     */
    private Handler searchHandler = new Handler();

    /**
     * Fetched lazily by SapiTask the first time refreshApiService starts one after an error.
     */
    private SAPIService sapiService = null;

    /**
     * The paired TV. onCreate loads it from the "device" preference, pairing and DeviceInfoTask
     * change it, and changes meant to survive a restart are followed by writing toJson back to
     * that preference.
     */
    private Device device = null;

    /**
     * Schedules the 1 s delayed ad show in maybeShowAds and the 9 s timeout in
     * scheduleInterstitial.
     */
    private Handler delayHandler = new Handler();

    /**
     * Set when an AdMob interstitial has loaded and cleared once it shows or fails to load; a
     * non-null value lets maybeShowAds show it without loading again.
     */
    private InterstitialAd interstitialAd;

    /**
     * Both flags are replaced in onCreate by the usea (default true) and useisend (default false)
     * preferences, which parseSettings rewrites, so a settings change takes effect at the next
     * onCreate.
     */
    boolean useAdmob = true;
    boolean useIronSource = true;

    /**
     * Created on first use by showLoading and reused; dismissLoading closes it without dropping
     * the instance.
     */
    private ProgressDialog loadingDialog;

    /**
     * The touchable remote image; buildTouchListener reads key colors from background through this
     * view's image matrix.
     */
    private ImageView fgImage;

    /**
     * Decoded once in onCreate; pixelAt reads the color under the touch from it, so it must match
     * the image fgImage draws for colors to line up with what the user sees.
     */
    private Bitmap background;

    private ImageView signalImage;

    private Runnable hideDialog = () -> dismissLoading();

    /**
     * IrccSendTask passes this through String.format, replacing the single %s with the key's IRCC
     * code, and sendSoap posts the result unchanged.
     */
    private final String soapTemplate = "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n  <s:Body>\n    <u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">\n      <IRCCCode>%s</IRCCCode>\n    </u:X_SendIRCC>\n  </s:Body>\n</s:Envelope>";

    /**
     * Once true, sendSoap sends the SOAPAction header without surrounding quotes. It flips when a
     * request returns 500 or more before any request has returned 200 since pairing began, and
     * nothing shown sets it back.
     */
    private boolean alternateSoapAction = false;

    /**
     * Chooses between showing an already loaded ad, forcing an IronSource load, or starting a
     * fresh load, using timestamps from prefs. The normal load path runs only when no exit is
     * pending and now is after both first and STI; otherwise the forced IronSource path runs once
     * now is after both second and ENI. Example: markInterstitialShown sets STI to now plus 25
     * minutes and ENI to now plus 1 minute, so for 25 minutes after an ad only the forced path can
     * run, and only after its first minute.
     */
    private void maybeShowAds() {
        if (useAdmob) {
            if (interstitialAd != null) {
                // show the already loaded AdMob interstitial
                delayHandler.postDelayed(() -> {
                    // interstitialPending is set inside the delayed task, so
                    // showPendingInterstitial shows the ad only if the activity is still resumed
                    // one second later.
                    interstitialPending = true;
                    showPendingInterstitial();
                }, 1000L);
            } else if (adExitPending || !new Date(prefs.getLong("first", 0)).before(new Date()) || !new Date().after(new Date(prefs.getLong("STI", 0)))) {
                // With AdMob active, the forced IronSource load also needs useIronSource; both
                // branches close the loading dialog that onPostResume opened before calling here.
                if (useIronSource && new Date(prefs.getLong("second", 0)).before(new Date()) && new Date().after(new Date(prefs.getLong("ENI", 0)))) {
                    dismissLoading();
                    forceInterstitial();
                } else {
                    dismissLoading();
                }
            } else {
                maybeShowInterstitial();
            }
        }
        else if (IronSource.isInterstitialReady()) {
            // Without AdMob, a preloaded IronSource ad, such as one left by forceInterstitial, is
            // shown right away.
            interstitialPending = true;
            showPendingInterstitial();
        }
        else if ( adExitPending || !new Date(prefs.getLong("first", 0)).before(new Date()) || !new Date().after(new Date(prefs.getLong("STI", 0))) ) {
            // Same gate as in the AdMob branch, second and ENI must both have passed, with no
            // useIronSource check because IronSource is the only network on this side.
            if( new Date(prefs.getLong("second", 0)).before(new Date()) && new Date().after(new Date(prefs.getLong("ENI", 0))) ) {
                dismissLoading();
                forceInterstitial();
            } else {
                dismissLoading();
            }

        }
        else {
            maybeShowInterstitial();
        }
        // Cleared only after the choice above, because the exit flag itself keeps this one call
        // off the normal ad path.
        if(adExitPending)  {
            adExitPending = false;
        }
    }

    /**
     * Loads a new interstitial for a registered TV only. scheduleInterstitial marks the ad as
     * wanted and arms a 9 s timeout before loading starts, so a load callback that arrives after
     * the timeout finds interstitialPending false and showPendingInterstitial shows nothing.
     */
    private void maybeShowInterstitial() {
        if (!isDeviceReady()) {
            return;
        }
        scheduleInterstitial();
        showLoading();
        if (useAdmob) {
            loadAdmobInterstitial();
        } else {
            loadIronSourceInterstitial();
        }
    }

    /**
     * One connection per thread, so that requests running on other threads (pairing, the
     * DeviceInfoTask, key presses) don't disconnect each other. openConnection replaces the
     * calling thread's and closeConnection disconnects it.
     */
    private final ThreadLocal<HttpURLConnection> connections = new ThreadLocal<>();

    boolean hadError;
    private boolean authorized;
    boolean pairing;

    /**
     * Posts one IRCC SOAP envelope to device URL and returns a text summary for logging. Power
     * presses that cannot connect also trigger fallbackWol. key is the pressed key's color.
     * Blocking network I/O, so it must run off the UI thread.
     */
    private String sendSoap(final String soap, final int key) {
       // Ends up as the log summary: URL, status message and any body after a completed exchange,
       // or an exception report after a failure.
       String result = "";
        try {
            HttpURLConnection conn = null;
            try {
                Map headers = new HashMap();
                headers.put("Content-Type", "text/xml; charset=utf-8");
                // Content-Length counts the UTF-8 bytes that are written below, not the string's
                // characters, so the two always agree.
                headers.put("Content-Length", Integer.toString(soap.getBytes("UTF-8").length));
                headers.put("User-Agent", userAgent);

                // Pre-shared-key mode, switched on in showPskPrompt, adds this header; the value
                // must match the key set on the TV.
                if (device.isPsk()) {
                    headers.put("X-Auth-PSK", "1234");
                }

                // A cookie exists only after accessControl registration; without one the TV
                // identifies the phone by the CERS headers built from the same deviceId that
                // registration sent.
                if (device.getCookie() != null) {
                    headers.put("Cookie", device.getCookie());
                } else {
                    headers.put("X-CERS-DEVICE-INFO", "Android7/TVSideViewForAndroid2/GT");
                    headers.put("X-CERS-DEVICE-ID", "TVSideView:" + device.getDeviceId());
                }

                if (alternateSoapAction) {
                    headers.put("SOAPAction", "urn:schemas-sony-com:service:IRCC:1#X_SendIRCC");
                } else {
                    headers.put("SOAPAction", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
                }

                if (device.getCookie() == null) {
                    headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                    headers.put("Accept-Encoding", "gzip, deflate");
                } else {
                    headers.put("Accept-Encoding", "gzip");
                }

                // Reset before each request so fallbackWol, called from the catch blocks, sees
                // whether this request, not an earlier one, got a 200, 401 or 403.
                authorized = false;
                conn = openConnection(device.getUrl(), headers);
                // Set after openConnection because that call only creates the connection; the
                // connect happens in getOutputStream on the next line, so the 750 ms limit still
                // applies and an off or unreachable TV lands quickly in the ConnectException
                // branch.
                conn.setConnectTimeout(750);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(soap.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                result = "";

                // A 200 marks both this request and the pairing probe as answered;
                // IrccSendTask.onPostExecute then stops probing and saves the URL.
                if (conn.getResponseCode() == 200) {
                    responded = true;
                    authorized = true;
                } else if (conn.getResponseCode() < 400) {
                    // An error status has no input stream; the checks below handle it.
                    result += "gzip".equals(conn.getContentEncoding()) ?
                            readAll(new GZIPInputStream(conn.getInputStream())) :
                            readAll(conn.getInputStream());
                }

                // responded is reset only in pairDevice, so a server error after any 200 since
                // pairing leaves the SOAPAction form alone.
                if (conn.getResponseCode() >= 500 && !responded) {
                    alternateSoapAction = true;
                }
                // The toast is posted through runOnUiThread because this code runs on an AsyncTask
                // worker; the extra thread only makes that call.
                if (conn.getResponseCode() == 401 || conn.getResponseCode() == 403) {
                    authorized = true;
                    new Thread() {
                        public void run() {
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Failed to connect! Authorization expired or TV not paired?", Toast.LENGTH_LONG).show());
                        }
                    }.start();
                }

                result = device.getUrl() + "\n" + conn.getResponseMessage() + "\n" + result;

                // Any completed exchange, whatever its status code, resets the consecutive
                // connect-failure count.
                failCount = 0;
            } catch (SocketTimeoutException  | ConnectException e) {
                // Connect failures and timeouts are counted apart from other I/O errors; only
                // these drive the toast below.
                hadError = true;
                failCount++;
                result = "C: " + key + ", URL: " + device.getUrl() + "\nConnectException: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace());

                // The toast appears from the fourth consecutive connect failure on and repeats for
                // each further one until an exchange completes.
                if (failCount > 3) {
                    new Thread() {
                        public void run() {
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Failed to connect! Probably your TV is switched OFF or the IP address has changed. Try to search and pair it again when TV is switched ON.", Toast.LENGTH_LONG).show());
                        }
                    }.start();
                }
                // For the power key, with no answer recorded in authorized, this falls back to
                // wake-on-LAN and setPowerStatus; for other keys fallbackWol does nothing.
                fallbackWol(key);
            } catch (IOException e) {
                // Any other I/O failure; the block below adds the response message and header
                // fields if the connection still has them.
                hadError = true;
                result = "C: " + key + ",URL: " + device.getUrl() + "\nIRCC Exception: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()) + "\n";
                try {
                    if (conn != null && conn.getResponseCode() != 401) {
                        conn.getResponseCode();
                    }
                    if (conn != null) {
                        try {
                            result += "response: " + conn.getResponseMessage() + "\n";
                            result += conn.getHeaderFields() + "\n";
                        } catch (Exception ignored) {
                        } finally {
                            status = 1;
                        }
                    }
                } catch (Exception f) {
                    // If even reading the response fails, the report records the device label and
                    // the ARP entries instead.
                    result += "C: " + key + ",\nMC: " + getDeviceLabel() + ", A: " + ArpTable.getEntries() + "\n";
                }
                fallbackWol(key);
            }

        } finally {
            // Always releases the thread's connection, even after an exception.
            closeConnection();
            status = 0;
        }
        return result;
    }

    /**
     * Records an ad as shown: STI becomes now plus 1500000 ms (25 minutes), closing the normal ad
     * path in maybeShowAds, ENI now plus 60000 ms (1 minute) for the forced IronSource path, and
     * adsShown keeps shouldShowRate false from then on. commit writes synchronously, so the gates
     * are stored before the ad appears.
     */
    private void markInterstitialShown() {
        interstitialPending = false;
        dismissLoading();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("STI", new Date().getTime() + 1500000L);
        edit.putLong("ENI", new Date().getTime() + 60000L);
        edit.putBoolean("adsShown", true);
        edit.commit();
    }

    /**
     * Opens the store listing; when no app handles the market: scheme, startActivity throws and
     * the https listing is opened instead.
     */
    private static void openStore(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("market://details?id=tv.remote.control.sonytv"));

        try {
            context.startActivity(browserIntent);
        } catch (Exception anfe) {
            browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=tv.remote.control.sonytv"));
            context.startActivity(browserIntent);
        }
    }

    // wake-on-LAN packets sent in the current burst
    private int retryCount = 0;

    /**
     * Each call adds one to retryCount and waits 100 ms before the next packet. With sendWolPacket
     * this forms a recursive loop: wakeAndSend sets the count to 0, and packets go out at counts 0
     * through 5, six in all, before sendWolPacket releases turningOn. It runs on the caller's
     * thread, so the sleeps block that worker for about half a second.
     */
    private void retrySendWol(final String mac, final String host) {
        retryCount++;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendWolPacket(mac, host);
    }

    // cookie extraction
    private String extractCookie(Map<String, List<String>> headers) {
        // Returns the first name=value pair of a Set-Cookie header, or null when there is none.
        // Cookies are read in order and the loop stops at the first pair containing "auth";
        // without one, the last cookie's pair is returned. Example: "auth=abc; Path=/sony/;
        // max-age=60" gives "auth=abc". Attributes after the first pair are split but not kept.
        String cookiePair = null;
        try {
            for (String key : headers.keySet()) {
                if ("Set-Cookie".equalsIgnoreCase(key)) {
                    for (final String cookie : headers.get(key)) {
                        System.out.println("Kyps Found...");
                        // extract pairs
                        String[] attrs = cookie.split(";\\s*");
                        cookiePair = attrs[0]; // first pair always stored
                        // Attributes start at index 1; the valueless "secure" is skipped, and an
                        // attribute is split only when it has an = after its first character.
                        for (int i = 1; i < attrs.length; i++) {
                            if ("secure".equalsIgnoreCase(attrs[i])) {
                                continue;
                            }
                            if (attrs[i].indexOf('=') > 0) {
                                final String[] parts = attrs[i].split("=");
                                if ("expires".equalsIgnoreCase(parts[0])) {
                                    final String date = parts[1];
                                } else if ("domain".equalsIgnoreCase(parts[0])) {
                                    final String domain = parts[1];

                                } else if ("path".equalsIgnoreCase(parts[0])) {
                                    final String path = parts[1];

                                }

                            }

                        }

                        // Stops at the first auth pair in this header's list, so a later cookie
                        // cannot replace it.
                        if (cookiePair.contains("auth")) {
                            break;
                        }

                    }
                }
            }
        } catch (Exception e) {
            status = 1;
        } finally {
            System.out.println("ipAddress:");
            status = 0;
        }
        return cookiePair;

    }

    /**
     * Registration request for the older CERS API. The device id is sent with the same
     * "TVSideView:" prefix as the IRCC headers. A failed request is thrown on to pairDevice.
     */
    private void registerDevice(final String regUrl, final String deviceId) throws IOException {
        // OkHttp sends a GET here, since no method is set. The response is closed without checking
        // its status, so any HTTP reply, including an error page, counts as success; only URL and
        // transport failures reach pairDevice.
        try {
            OkHttpClient client = new OkHttpClient();

            // HttpUrl.parse returns null for a malformed URL, which ends in a NullPointerException
            // that the catch below rethrows.
            String httpUrl = HttpUrl.parse(regUrl).newBuilder().build().toString();

            client.newCall(new okhttp3.Request.Builder().url(httpUrl)
                    .header("User-Agent", userAgent).addHeader("X-CERS-DEVICE-INFO", "Android7/TVSideViewForAndroid2/GT")
                    .addHeader("X-CERS-DEVICE-ID", "TVSideView:" + deviceId).addHeader("Accept-Encoding", "gzip").build()).execute().close();
        } catch (Exception e) {
            hadError = true;
            throw e;
        } finally {
            status = 1;
        }
    }

    /**
     * Runs on the thread started by pairWith and blocks on network calls. It copies the entry's
     * URL, host and mode into device, then registers by mode: 1 and 2 send a CERS registration of
     * type initial or new and show an explanation dialog, 3 adds wolSupport and asks for a PIN,
     * and any other mode registers through accessControl and keeps its cookie. The IRCC probe in
     * continuePairing starts only with the next key press, when its IrccSendTask completes without
     * a 200.
     */
    private void pairDevice(final DeviceEntry entry) {
        WifiInfo wInfo = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // Colons become dashes, so aa:bb:cc:dd:ee:ff is sent as aa-bb-cc-dd-ee-ff; a null MAC
        // leaves deviceId null.
        device.setDeviceId(wInfo.getMacAddress() == null ? null : wInfo.getMacAddress().replaceAll(":", "-"));
        device.setUrl(entry.url);
        device.setHost(entry.host);
        device.setMode(entry.mode);

        // Without a discovered registration URL, the CERS register path on the host is used.
        String regUrl = entry.registerUrl != null ? entry.registerUrl : "http://" + entry.host + "/cers/api/register";

        try {
            pairing = true;
            pairStep = 0;
            responded = false;
            if (entry.mode == 1) {
                // The deviceId query parameter carries the same TVSideView: prefix that
                // registerDevice puts in the X-CERS-DEVICE-ID header.
                registerDevice(regUrl + "?name=" + appName + "&registrationType=initial&deviceId=" + "TVSideView:" + device.getDeviceId(), device.getDeviceId());
                showRegisterDialog(false);
                new DeviceInfoTask().execute();

            } else if (entry.mode == 2) {
                registerDevice(regUrl + "?name=" + appName + "&registrationType=new&deviceId=" + "TVSideView:" + device.getDeviceId(), device.getDeviceId());
                showRegisterDialog(true);
                new DeviceInfoTask().execute();

            } else if (entry.mode == 3) {
                // The full URL, query included, goes to the PIN dialog so its listener can repeat
                // the same registration request.
                regUrl = regUrl + "?name=" + appName + "&registrationType=initial&deviceId=" + "TVSideView:" + device.getDeviceId() + "&wolSupport=true";
                registerDevice(regUrl, device.getDeviceId());
                showPairingDialog(regUrl, device.getDeviceId(), false);
                new DeviceInfoTask().execute();

            } else {
                // accessControl registration returns the auth cookie, or null when none arrived;
                // psk is cleared so sendSoap sends the cookie rather than the key.
                String url = "http://" + entry.host + "/sony/accessControl";
                device.setCookie(registerAccess(url, null));
                device.setPsk(false);
            }

            // Reached only when registration did not throw; otherwise registered keeps its old
            // value.
            device.setRegistered(true);

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("device", device.toJson());
            edit.commit();
        } catch (Exception ignored) {
            hadError = true;
        } finally {
            // Saving here as well keeps the new URL, host and mode even when registration failed.
            status = 1;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("device", device.toJson());
            edit.commit();
            debugLog = "";
            }
    }

    /**
     * Registers on the application context, so the receiver is not tied to this activity and
     * unregisterWifiReceiver must use the same context.
     */
    private void registerWifiReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            getApplicationContext().registerReceiver(wifiReceiver, intentFilter);
        }
    }

    /**
     * Sends the key in selectedKey. In network mode a registered TV with a URL gets the IRCC code;
     * otherwise a saved ipAddress preference longer than 5 characters builds a /sony/IRCC URL, and
     * without one a search starts. In infrared mode the stored code goes through buildIrPattern
     * and buildIrEntry to an IrSendTask. Vibration and a beep follow when their preferences, both
     * off by default, are on.
     */
    private void onKeyPress() {
        signalImage.setVisibility(View.VISIBLE);
        if (networkMode) {
            if (device.isRegistered() && device.getUrl() != null) {
                // power button
                if (selectedKey == -13549940) {
                    // A power press during a wake-on-LAN burst only blinks the indicator, so
                    // repeated presses don't start overlapping bursts.
                    if (turningOn) {
                        signalHandler.postDelayed(hideSignal, 200L);
                        return;
                    }
                    // The loading dialog covers the power-status query and any wake-up;
                    // IrccSendTask.onPostExecute dismisses it for both power outcomes.
                    showLoading();
                }
                sendIrcc((String) irccCodes.get(selectedKey));
            } else {
                String ipAddress = prefs.getString("ipAddress", null);
                if (ipAddress == null || ipAddress.length() <= 5) {
                    startSearch();
                } else {
                    // Only the in-memory URL changes; device is neither saved nor marked
                    // registered, so this path repeats at every press.
                    device.setUrl("http://" + prefs.getString("ipAddress", null) + "/sony/IRCC");
                    sendIrcc((String) irccCodes.get(selectedKey));
                }
            }
        } else {
            if (isPdevice == null) {
                isPdevice = Devices.isPDevice(getApplicationContext());
            }
            if (services == null) {
                services = new Services(this);
            }
            // buildIrEntry returns null when the code cannot be parsed, and IrSendTask then sends
            // nothing.
            new IrSendTask().execute(new Map.Entry[]{buildIrEntry(buildIrPattern((String) irCodesByKey.get(selectedKey)))});
        }
        if (vibrator.hasVibrator() && prefs.getBoolean("vibrate", false)) {
            vibrator.vibrate(20L);
        }
        if (prefs.getBoolean("sound", false)) {
            try {
                if (beepPlayer != null) {
                    beepPlayer.start();
                }
            } catch (Exception ignored) {
            }
        }
        // show button touch for some time
        signalHandler.postDelayed(hideSignal, 200L);
    }

    /**
     * Builds one wake-on-LAN datagram, sends it, then continues the retry loop through
     * retrySendWol. The payload is 6 bytes of 0xFF, the target MAC 16 times (96 bytes), 6 zero
     * bytes, the 6 ASCII bytes SECWOW, a 4-byte and a 1-byte zero: 119 bytes in a 120-byte buffer,
     * and array() returns all 120 with the last byte zero. A MAC that parseMac cannot read throws
     * into the outer catch, so that attempt sends nothing but the retries still run.
     */
    private void sendWolPacket(final String mac, final String host) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.allocate(120);
            byteBuffer.put(parseMac("FF:FF:FF:FF:FF:FF"));
            for (int i = 0; i < 16; i++) {
                byteBuffer.put(parseMac(mac));
            }
            byteBuffer.put(parseMac("00:00:00:00:00:00"));
            byteBuffer.put("SECWOW".getBytes());
            byteBuffer.putInt(0);
            byteBuffer.put((byte) 0);
            final byte[] packet = byteBuffer.array();

            // The Runnable is run directly, not on a new thread, so the send happens synchronously
            // on the caller's thread.
            new Runnable() {
                public void run() {
                    DatagramSocket sock = null;
                    try {
                        try {
                            // Created unbound because setReuseAddress only takes effect before
                            // bind; reuse lets the next retry bind local port 2014 again right
                            // after this socket closes.
                            sock = new DatagramSocket(null);
                            sock.setReuseAddress(true);
                            sock.setBroadcast(true);
                            sock.bind(new InetSocketAddress(2014));

                            DatagramPacket datagram = new DatagramPacket(packet, packet.length);
                            // host is the broadcast address both callers build, which is why
                            // setBroadcast is needed.
                            datagram.setAddress(InetAddress.getByName(host));
                            datagram.setPort(2014);
                            sock.send(datagram);

                        } catch (Exception e) {
                            e.printStackTrace();
                            status = 1;
                        }
                    } finally {
                        if (sock != null) {
                            sock.close();
                        }
                        status = 0;
                    }

                }
            }.run();
        } catch (Exception e) {
            status = 2;
            e.printStackTrace();
        } finally {
            status = 1;
        }

        // retryCount counts packets already followed by a retry; at 5 the burst ends, turningOn is
        // released, and authorized is set so fallbackWol starts no second burst before the next
        // sendSoap resets it.
        if (retryCount < 5) {
            retrySendWol(mac, host);
        } else {
            turningOn = false;
            authorized = true;
        }
    }

    /**
     * Posts setWolMode with enabled true to the TV's system endpoint, reads and discards the reply
     * and closes the connection. It sends none of the cookie, PSK or CERS headers that sendSoap
     * adds; getWolOption calls it before querying supported functions.
     */
    private void sendWolMode() {
        String url = "http://" + device.getHost() + "/sony/system";
        Map headers = new HashMap();
        HttpURLConnection conn = null;
        String json = "{\n" +
                "    \"method\": \"setWolMode\",\n" +
                "    \"id\": 55,\n" +
                "    \"params\": [{\"enabled\": " + true + "}],\n" +
                "    \"version\": \"1.0\"\n" +
                "}";
        try {
            try {
                headers.put("Content-Type", "application/json");
                headers.put("Content-Length", Integer.toString(json.getBytes("UTF-8").length));
                headers.put("User-Agent", userAgent);

                conn = openConnection(url, headers);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(json.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                try {
                    try (InputStream is = conn.getInputStream()) {
                        readAll(is);
                    } catch (Exception ignored) {
                        hadError = true;
                    }
                } finally {
                    closeConnection();
                }
            } catch (IOException e) {
                hadError = true;
                e.getMessage();
                if (conn != null) {
                    try {
                        conn.getResponseMessage();
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            status = 2;
        }

    }

    /**
     * Repeats a CERS registration GET with HTTP Basic credentials made of an empty user name and
     * passwd, encoded from ":" + passwd; passwd 1234 gives "Basic OjEyMzQ=". Failures only set
     * hadError, and the reply status is not checked.
     */
    final void sendBasicAuth(final String regUrl, final String deviceId, final String passwd) {
        try {
            OkHttpClient client = new OkHttpClient();

            String httpUrl = HttpUrl.parse(regUrl).newBuilder().build().toString();

            String authorization = ":" + passwd;

            client.newCall(new okhttp3.Request.Builder().url(httpUrl)
                    .header("User-Agent", userAgent).addHeader("X-CERS-DEVICE-INFO", "Android7/TVSideViewForAndroid2/GT")
                    .addHeader("X-CERS-DEVICE-ID", "TVSideView:" + deviceId).addHeader("Accept-Encoding", "gzip")
                    .addHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP)).build()).execute().close();
        } catch (Exception ignored) {
            hadError = true;
        } finally {
            status = 3;
        }
    }

    /**
     * Every request in this class is a POST with a body. Closing first means only one request at a
     * time is tracked in the thread's connection.
     */
    private HttpURLConnection openConnection(String url, Map headers) throws IOException {
        // Disconnects any request this thread still holds before replacing it in connections.
        closeConnection();
        // URL.openConnection does not connect; the first getOutputStream does, so callers can
        // still set timeouts after this returns.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connections.set(connection);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Header keys and values must be Strings; the casts below throw ClassCastException for any
        // other type.
        connection.setRequestMethod("POST");

        Iterator<Map.Entry> iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry item = iterator.next();
            connection.setRequestProperty((String) item.getKey(), (String) item.getValue());
        }
        return connection;
    }

    /**
     * Builds either the about dialog or the rate prompt from the same layout, hiding the part that
     * does not apply. For the rate prompt it pushes timeToRate forward by getRateDelay, about 15
     * minutes, before the user answers, so shouldShowRate is false for that time. When the prompt
     * interrupted a back press, Maybe later calls onBackPressed again, which now leaves because
     * shouldShowRate is false.
     */
    public static void showAboutOrRate(final MainActivity activity, final boolean maybeRate) {
        View aboutView = activity.getLayoutInflater().inflate(R.layout.about, null, false);

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setIcon(R.drawable.ic_launcher);
        b.setTitle("Remote Control for Sony TV");
        b.setView(aboutView);
        b.setCancelable(false);

        if (maybeRate) {
            aboutView.findViewById(R.id.about_body).setVisibility(View.GONE);
            ((TextView) aboutView.findViewById(R.id.about_rate)).setText(Html.fromHtml("<b>If you find this app useful, please take a moment to rate it. Thank you!</>"));
            // Setting rate keeps shouldShowRate false for good, then the store opens.
            b.setPositiveButton("Rate", (dialog, which) -> {
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putBoolean("rate", true);
                edit.commit();
                openStore(activity);
            });
            SharedPreferences.Editor edit = activity.prefs.edit();
            edit.putLong("timeToRate", new Date().getTime() + activity.getRateDelay());
            edit.commit();
        } else {
            TextView aboutBody = aboutView.findViewById(R.id.about_body);
            aboutBody.setMovementMethod(LinkMovementMethod.getInstance());
            aboutBody.setText(Html
                    .fromHtml("<font color=red>Please read also the Play Store app description before use.</font>"
                            + "<br><br><u>Network interface</u>"
                            + "<br/>Make sure your mobile device and TV are connected to the same local/home network (<b>WiFi, WiFiDirect or LAN</b>)."
                            + "<br/><br/><u>Infrared interface</u>"
                            + "<br/>This option works only with phones and tablets <b>with built-in IR blaster (infrared port)</b> like HTC ONE M8/M9," +
                            " LG G3/G4/G5, Samsung S4/S5/S6, Huawei Mate/Honor, Xiaomi etc." +
                            "<br/><br/><u><b>Ads</b></u> are limited to decent amount (1-2 ads per hour" +
                            "). No constant barrage of ads!" +
                            "<br/><br/><u><b>Permissions</b></u>" +
                            "<br/>This app does <b>NOT</b> require any personal permissions like contacts, location, identity, files etc - <a href=https://policy.example/tv.remote.control.sonytv//>privacy policy</a>."));
            aboutView.findViewById(R.id.about_rate).setVisibility(View.GONE);
        }
        // Cancelling the prompt that a back press opened completes that back press.
        b.setNegativeButton(maybeRate ? "Maybe later" : "Close", (dialog, id) -> {
            dialog.cancel();
            if (maybeRate && adExitPending) {
                activity.onBackPressed();

            }
            // switch to fit-on-screen when the remote needs no scrolling
            if (activity.needsScroll != null && !activity.needsScroll){
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putBoolean("fit_on_screen", true);
                edit.commit();
                activity.recreate();
            }
        });
        // Skipped while the activity is finishing; errors from show are only printed.
        if (!activity.isFinishing()) {
            try {
                b.create().show();
            } catch (Exception f) {
                f.printStackTrace();
            } finally {
                debugLog = "";
            }
        }
        // Only the about dialog arms the scroll check, and only once onResume has set needsScroll,
        // as it does on the first run.
        if (!maybeRate && activity.needsScroll != null){
            activity.watchScrollHeight();
        }
    }

    /**
     * Returns the reduction factor for a two-pass decode: 1 when the image already fits, otherwise
     * the ratio of the shorter side to its requested size, rounded. Example: a 632 by 2000 image
     * asked at 316 by 1000 is taller than wide, so the factor is round(632 / 316) = 2.
     * BitmapFactory may round the factor down to a power of two.
     */
    private static int calcSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int inSampleSize = 1;
        if (outHeight > reqHeight || outWidth > reqWidth) {
            if (outWidth > outHeight) {
                inSampleSize = Math.round((float) outHeight / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) outWidth / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Builds the custom menu dialog from the menu_dialog string array and enables entries by
     * position with the same rules as onPrepareOptionsMenu: entry 0 only in network mode, entry 1
     * only in the scrolling layout, entry 2 only in fit-on-screen. Later entries are added without
     * changing their enabled state.
     */
    private void showMenu() {
        MenuDialog dialog = new MenuDialog();
        dialog.setActivity(this);
        List options = Arrays.asList(getResources().getStringArray(R.array.menu_dialog));
        List menuOptions = new ArrayList();
        for (int i = 0; i < options.size(); i++) {
            MenuOption menuOption = new MenuOption();
            menuOption.setTitle((String) options.get(i));
            if (i == 0) {
                menuOption.setEnabled(networkMode);
            }
            if (i == 1) {
                menuOption.setEnabled(!fitOnScreen);
            }
            if (i == 2) {
                menuOption.setEnabled(fitOnScreen);
            }
            menuOptions.add(menuOption);

        }

        dialog.setOptions(menuOptions);
        if (!activity.isFinishing()) {
            try {
                dialog.show(getSupportFragmentManager(), "MENU_DIALOG");
            } catch (Exception f) {
                f.printStackTrace();
            }
        }
    }


    /**
     * Clears the ipChanged flag before searching, so one flag causes one search rather than one
     * per resume.
     */
    private void checkIpChanged() {
        if (isIpChanged()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("ipChanged", false);
            edit.commit();
            startSearch();
        }
    }

    /**
     * The listener receives the registration URL, deviceId and recursive flag; registerAccess,
     * getWolOption and getPowerStatus pass true after a 401, while pairDevice passes false for
     * mode 3. Errors while showing are only printed.
     */
    private void showPairingDialog(final String regUrl, final String deviceId, final boolean recursive) {
        PairingDialog pd = new PairingDialog(activity);
        pd.setCancelable(false);
        pd.setListener(new PairingPinListener(this, recursive, regUrl, deviceId));
        try {
            pd.show(getFragmentManager(), "PDialog");
        } catch (Exception f) {
            f.printStackTrace();
        }
    }

    /**
     * Adds a layout listener that keeps needsScroll current: true when the scroll view is shorter
     * than its first child, so the content must scroll. Example: a 1800 px view with a 2400 px
     * child gives -600, so true. The listener stays registered and updates the value on every
     * layout pass; the about dialog's close button reads it.
     */
    private void watchScrollHeight(){
        ScrollView scrollLayout = findViewById(R.id.remote_scroll);
        if (scrollLayout != null){
            ViewTreeObserver vto = scrollLayout.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (scrollLayout.getMeasuredHeight() - scrollLayout.getChildAt(0).getHeight() < 0) {
                            needsScroll = Boolean.TRUE;
                        } else {
                            needsScroll = Boolean.FALSE;
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates the non-cancelable progress dialog once and shows it unless the activity is
     * finishing or it is already showing, so repeated calls from onPostResume and the power key
     * don't stack dialogs.
     */
    private void showLoading() {
        try {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setTitle("Loading...");
                loadingDialog.setMessage("");
                loadingDialog.setCancelable(false);
            }
            if (!activity.isFinishing()) {
                if (!loadingDialog.isShowing()) {
                    try {
                        loadingDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception f) {
            f.printStackTrace();
        }
    }

    /**
     * Returns true only when the active network is Wi-Fi; any other type, or no network, shows a
     * dialog offering the Wi-Fi settings and returns false. startSearch stops on false, while
     * onResume ignores the result and relies on the dialog.
     */
    private boolean checkWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            new AlertDialog.Builder(this).setTitle("WiFi not connected!?")
                    .setMessage("Mobile device and TV must be connected to the same local/home network. Connect?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
            return false;
        }
        return true;
    }

    /**
     * Shows the pre-shared-key question at most once per activity instance, since dialogShown is
     * set when the dialog is built and nothing shown clears it. It can be called from a worker
     * thread, so the dialog is built inside runOnUiThread.
     */
    private void showPskPrompt(final String info) {
        // prevent repeated call
        if (dialogShown) {
            return;
        }
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertDialogBuilder.setMessage(info);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton("Yes, I set up the shared key",
                            new DialogInterface.OnClickListener() {
                                // Yes drops the cookie and turns on psk, so sendSoap and
                                // sendPowerOn send the X-Auth-PSK key plus the CERS headers
                                // instead of the cookie; the device is saved so this survives
                                // restarts.
                                public void onClick(DialogInterface dialog, int id) {
                                    device.setCookie(null);
                                    device.setPsk(true);

                                    SharedPreferences.Editor edit = prefs.edit();
                                    edit.putString("device", device.toJson());
                                    edit.commit();
                                    dialog.cancel();
                                }
                            });
                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    dialogShown = true;
                    try {
                        alertDialog.show();
                    } catch (Exception f) {
                        f.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            System.out.print("Exception: " + e);
        } finally {
            status = 1;
        }
    }

    /**
     * Parses a colon-separated MAC into 6 bytes, each part read as hex, so "FF" becomes (byte)
     * 0xFF, that is -1. Fewer than 6 parts throw ArrayIndexOutOfBoundsException, a non-hex part
     * throws NumberFormatException, and parts after the sixth are ignored.
     */
    private static byte[] parseMac(String macStr) {
        final String macAddressParts[] = macStr.split(":");

        // convert hex string to byte values
        final byte[] macAddressBytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            macAddressBytes[i] = (byte) Integer.parseInt(macAddressParts[i], 16);
        }
        return macAddressBytes;
    }

    /**
     * Hides the signal indicator; posted 200 ms after each key press.
     */
    private Runnable hideSignal = new Runnable() {
        public void run() {
            signalImage.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Opens the picker with the devices discovery already knows, and the list then grows as
     * onDeviceFound appends to deviceNames and the adapter in step. Names come from the map's keys
     * and rows from its values, which stay aligned because a map's keySet and values iterate in
     * the same order while it is unchanged. The title shows the saved ipAddress when it is longer
     * than 5 characters.
     */
    private void showDevicePicker() {
        deviceNames = new ArrayList(discovery.getDevices().keySet());
        devicesAdapter = new DevicesAdapter(this);
        devicesAdapter.addAll(new ArrayList(discovery.getDevices().values()));

        String ipAddress = prefs.getString("ipAddress", null);
        String devPicText = (ipAddress != null && ipAddress.length() > 5) ? "Searching (" + ipAddress + ")" : "Searching for TV...";
        devicesDialog = new DevicesDialog();
        devicesDialog.setCancelable(false);
        devicesDialog.setAdapter(devicesAdapter);
        devicesDialog.setTitle(devPicText);
        devicesDialog.setListener(new DevicesDialog.Listener() {
            public void onSelect(int which) {
                // Looks the device up by the name at the same row; a name no longer in the map
                // gives null, which pairWith ignores.
                final UpnpDevice device = (UpnpDevice) discovery.getDevices()
                        .get(deviceNames.get(which));
                devicesDialog.dismiss();
                pairWith(device);
            }

            public void onDismiss() {
                stopSearch();
            }
        });
        try {
            devicesDialog.show(getFragmentManager(), "DevicesDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The \\A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token, and an empty stream gives "". Bytes are decoded with the platform default
     * charset, and closing the stream is left to the caller.
     */
    private static String readAll(final InputStream in) {
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Each code gets its own IrccSendTask. AsyncTask.execute runs tasks one after another on a
     * single background executor, so presses and pairing probes reach the TV in order.
     */
    private void sendIrcc(final String code) {
        new IrccSendTask().execute(code);
    }

    /**
     * Sends one IRCC code on a worker and, back on the UI thread, drives the pairing probe and the
     * power key's dialog and ad handling. doInBackground returns sendSoap's report, or "turn_on"
     * or "turn_off" for the power key, which onPostExecute looks for.
     */
    private class IrccSendTask extends AsyncTask<String, String, String> {
        // Taken when the key is pressed, so a later press cannot change this send's path.
        private final int key = selectedKey;

        /**
         * For the power key with a known host, a getPowerStatus reply containing standby, in any
         * letter case, starts a wake-up. Any other reply, including null after a failed status
         * request, sends the power IRCC code, whose own failure can still trigger fallbackWol.
         */
        @Override
        protected String doInBackground(final String... params) {
            String result;
            try {
                // power button
                if (key == -13549940 &&
                        (device != null && device.getHost() != null)) {
                    String powerStatus = getPowerStatus();
                    if (powerStatus != null && powerStatus.toLowerCase().contains("standby")) {
                        turningOn = true; // blocks repeated power-on attempts while waking the TV
                        try {
                            ArpTable.addEntry(device.name, device.getHost());
                            // Builds the subnet broadcast by replacing the last octet, so a.b.c.d
                            // becomes a.b.c.255; a host without four dot-separated parts throws
                            // and skips the wake-up.
                            List currentAddress = new ArrayList(Arrays.asList(device.getHost().split("[.]")));
                            currentAddress.set(3, "255");
                            wakeAndSend(device.name, TextUtils.join(".", currentAddress));
                            // Waits one second after the burst before asking the TV to power on
                            // over HTTP.
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sendPowerOn();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            status = 1;
                        }
                        turningOn = false;
                        result = "turn_on";
                    } else {
                        // This send's report is dropped; only the turn_off marker reaches
                        // onPostExecute.
                        sendSoap(String.format(soapTemplate, params[0]), key);
                        result = "turn_off";
                    }
                } else {
                    result = sendSoap(String.format(soapTemplate, params[0]), key);
                }
            } catch (Exception e) {
                result = e.getMessage();
            } finally {
                status = 1;
            }
            return result;
        }

        /**
         * While pairing, a send with no 200 yet moves the probe to its next URL variant; once
         * responded is true, pairing ends and the working URL is saved. Then the power key's
         * loading dialog is closed, and after a power-off a ready IronSource ad is shown instead.
         */
        @Override
        protected void onPostExecute(final String e) {
            try {
                if (pairing) {
                    if (!responded) {
                        continuePairing();

                    } else {
                        pairing = false;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("device", device.toJson());
                        edit.commit();
                    }
                }
            } catch (Exception e2) {
                status = 1;
                pairing = false;
            } finally {
                status = 1;
            }
            if ("turn_on".equals(e)) {
                dismissLoading();
            }
            if ("turn_off".equals(e)) {
                Log.d("SONYAPP", "turn_off");

                // endInterstitialShow also closes the loading dialog, so both branches end with it
                // dismissed.
                if (IronSource.isInterstitialReady()) {
                    endInterstitialShow();
                } else {
                    dismissLoading();
                }

            }

        }
    }

    private void continuePairing() {
        try {
            if (pairing) {
                if (pairStep == 0) {
                    savedAddress = device.getUrl();
                    pairStep = 1;
                    sendIrcc("AAAAAQAAAAEAAAASAw==");
                } else if (pairStep == 1) {
                    pairStep = 2;
                    // Example: a URL ending in /sony/ircc becomes /sony/IRCC; a URL without the
                    // lowercase text is resent unchanged.
                    device.setUrl(device.getUrl().replaceAll("ircc", "IRCC"));
                    sendIrcc("AAAAAQAAAAEAAAASAw==");
                } else if (pairStep == 2) {
                    // A saved URL without http is treated as a path under the host.
                    if (!savedAddress.contains("http")) {
                        device.setUrl("http://" + device.getHost() + "/" + savedAddress);
                        sendIrcc("AAAAAQAAAAEAAAASAw==");
                    } else {

                        device.setUrl(savedAddress);
                        showPskPrompt(pskMessage);
                    }
                    pairStep = 3;
                } else {
                    pairing = false;
                    device.setUrl(savedAddress);
                    showPskPrompt(pskMessage);
                }
            }
        } catch (Exception f) {
            hadError = true;
            pairing = false;
        } finally {
            status = 0;
        }
    }

    /**
     * Converts a space-separated hex code into the comma-separated text buildIrEntry reads: a
     * frequency followed by the burst values three times. Word 1 sets the frequency as 1000000 /
     * (word * 0.241246), words 2 and 3 are skipped, and words from index 4 on become decimal
     * values. Example: word 1 "0067" is 103, 103 * 0.241246 = 24.848, and 1000000 / 24.848
     * truncates to 40244.
     */
    private String buildIrPattern(final String code) {
        String[] split = code.split(" ");

        final double period = Integer.parseInt(split[1], 16);
        int freq = (int) (1000000.0 / (period * 0.241246));

        String pattern = "";
        for (int i = 4; i < split.length; i++) {
            pattern += Integer.parseInt(split[i], 16) + (i < split.length - 1 ? "," : "");
        }
        // The burst follows a single frequency three times, so a burst of 1,2 at 40244 gives
        // "40244,1,2,1,2,1,2".
        return freq + "," + pattern + "," + pattern + "," + pattern;
    }

    /**
     * The rate prompt is due only for a paired TV with a URL, when the user has not rated, no
     * interstitial has ever been shown and timeToRate has passed.
     */
    private boolean shouldShowRate() {
        return isDeviceReady() && device.getUrl() != null && !prefs.getBoolean("rate", false)
                && !prefs.getBoolean("adsShown", false)
                && new Date().after(new Date(prefs.getLong("timeToRate", 0)));
    }

    /**
     * Turns "freq,v1,v2,..." into a single map entry from frequency to an int array, or null when
     * any number fails to parse. When isPdevice is false each value becomes value * 1000000 / freq
     * in long arithmetic, so large values don't overflow. Example: freq 40000 and value 24 give 24
     * * 1000000 / 40000 = 600.
     */
    private Map.Entry buildIrEntry(final String ccf) {
        Map irPattern = new HashMap();
        try {
            String[] parts = ccf.split(",");
            int freq = Integer.parseInt(parts[0]);
            if (isPdevice) {
                // pulses in microseconds
                int[] data = new int[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    data[i - 1] = Integer.parseInt(parts[i]);
                }
                irPattern.put(freq, data);
            } else {
                // pulses in carrier cycles, converted to microseconds
                int[] data = new int[parts.length - 1];
                for (int i = 1; i < parts.length; i++) {
                    data[i - 1] = (int) (Long.parseLong(parts[i]) * 1000000L / freq);
                }
                irPattern.put(freq, data);
            }
        } catch (Exception e) {
        }

        // The one-entry map only serves to pair the frequency with its array.
        return irPattern.isEmpty() ? null : (Map.Entry) irPattern.entrySet().iterator().next();
    }

    /**
     * Wake-up fallback for a power press whose request got no 200, 401 or 403: adds the broadcast
     * address for device.name to ArpTable, sends the six-packet wake-on-LAN burst to it and then
     * posts setPowerStatus, all on the caller's worker thread. Unlike IrccSendTask it does not
     * wait between the burst and the power request.
     */
    private void fallbackWol(final int key) {
        // power button
        if (key == -13549940 && !authorized) {
            if (device != null && device.getHost() != null) {
                try {
                    final List currentAddress = new ArrayList(Arrays.asList(device.getHost().split("[.]")));
                    currentAddress.set(3, "255");
                    ArpTable.addEntry(device.name, TextUtils.join(".", currentAddress));
                    wakeAndSend(device.name, TextUtils.join(".", currentAddress));
                    sendPowerOn();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    status = 1;
                }

            }
        }
    }

    /**
     * Clears the flag first; an exception from unregistering is printed.
     */
    private void unregisterWifiReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                getApplicationContext().unregisterReceiver(wifiReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns group 1 of the first match, or an empty string when nothing matches. Example:
     * "<usea>1</usea>" with the usea pattern gives "1". Each match is also printed to standard
     * output.
     */
    public static String findGroup(final String input, final Pattern pattern) {

        Matcher matcher = pattern.matcher(input);
        String capture = "";
        if (matcher.find()) {
            capture = matcher.group(1);
            System.out.format("'%s'\n", capture);
        }
        return capture;
    }

    /**
     * URL in effect when the pairing probe started; continuePairing restores it when no variant
     * works.
     */
    private String savedAddress;

    /**
     * True once an IRCC request returned 200 since pairDevice last cleared it; it ends the pairing
     * probe and freezes alternateSoapAction.
     */
    private boolean responded = false;

    /**
     * Position in continuePairing's sequence, 0 to 3, reset by pairDevice.
     */
    private int pairStep = 0;

    /**
     * Consecutive connect failures in sendSoap; any completed exchange resets it to 0.
     */
    private int failCount;

    /**
     * Starts a wake-on-LAN burst: resetting the counter makes sendWolPacket send six packets, and
     * turningOn holds off new power presses until the burst ends.
     */
    private void wakeAndSend(final String mac, final String host) {
        retryCount = 0;
        turningOn = true; // blocks repeated power-on attempts while waking the TV
        sendWolPacket(mac, host);
    }


    /**
     * Does nothing before showLoading has created the dialog; errors from dismiss are printed.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the APS SDK with AdMob as its mediation network and the MRAID versions it may
     * render, then initializes the Mobile Ads SDK with a completion callback that does nothing.
     */
    private void initAdSdks() {
        AdRegistration.getInstance("YOUR_APS_APP_KEY", this);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.ADMOB));

        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });
    }

    /**
     * Initializes SDKs from the flags onCreate read: useAdmob alone sets up APS and AdMob,
     * useAdmob with useIronSource sets up both, and without useAdmob only IronSource, with APS
     * reporting to it.
     */
    private void initAds() {
        if (useAdmob) {
            initAdSdks();
        }
        if (!useAdmob || useIronSource) {
            initIronSource();
        }
    }

    /**
     * Initializes IronSource for interstitials; APS is pointed at IronSource only when AdMob is
     * off, since initAdSdks registered it otherwise. The listener hands a ready ad to
     * showPendingInterstitial, closes the loading dialog on a failed load, a failed show or a
     * successful show, and after an ad that interrupted a back press completes that back press.
     */
    private void initIronSource() {
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);

        if (!useAdmob) {
            AdRegistration.getInstance("YOUR_APS_APP_KEY", this);
            AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.IRON_SOURCE));
        }

        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                showPendingInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError e) {
                dismissLoading();
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdClosed() {
                if (adExitPending && resumed) {
                    onBackPressed();
                }
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                dismissLoading();
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError e) {
                dismissLoading();
            }

            @Override
            public void onInterstitialAdClicked() {
            }
        });
    }

    /**
     * Creates the SSDP client with two search targets and a listener. Devices whose type contains
     * service:IRCC are appended to deviceNames by USN and to the adapter together, keeping rows
     * aligned, and onSelect looks them up in discovery.getDevices() by that USN. A device:shell
     * reply or a failed search only calls refreshApiService. The adapter must exist before results
     * arrive, which startSearch ensures by opening the picker first.
     */
    private void initDiscovery() {
        try {
            discovery = new DiscoveryClient(this);
            discovery.addTarget(new SearchTarget("Sony",
                    "urn:schemas-sony-com:service:IRCC:1"));
            discovery.addTarget(new SearchTarget("SonyTV",
                    "urn:schemas-sony-com:service:ScalarWebAPI:1"));

            discovery
                    .setListener(new DiscoveryListener() {
                        @Override
                        public void onDeviceFound(SsdpMessage message, UpnpDevice upnpDevice) {
                            if (upnpDevice.getType() != null
                                    && upnpDevice.getType()
                                    .contains("service:IRCC")) {
                                deviceNames.add(upnpDevice.getUsn());
                                devicesAdapter.add(upnpDevice);
                            } else if (upnpDevice.getType() != null
                                    && upnpDevice.getType()
                                    .contains("device:shell")) {
                                refreshApiService();
                            }
                        }

                        @Override
                        public void onDeviceLost(SsdpMessage message, UpnpDevice upnpDevice) {
                        }

                        @Override
                        public void onSearchFailed(SsdpMessage message, String caption) {
                            refreshApiService();
                        }

                    });
        } catch (Exception e) {
            System.out.print(e.getMessage());
            status = 2;
        } finally {
            System.out.print("Exception:");
            status = 1;
        }
    }

    /**
     * Starts a SapiTask only after some failure has set hadError; nothing shown resets hadError,
     * so from then on every call starts one.
     */
    private void refreshApiService() {
        if (hadError) {
            new SapiTask().execute("");
        }
    }

    /**
     * Fetches the SAPIService once in the background and returns deviceCaption; onPostExecute does
     * nothing with the result.
     */
    private class SapiTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                try {
                    if (sapiService == null) {
                        sapiService = ApiUtils.getSAPIService();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    status = 1;
                }
                return deviceCaption;
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                status = 0;
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Pairing runs on a plain thread because pairDevice blocks on HTTP; a null target is ignored,
     * and a SonyException from building the DeviceEntry only sets hadError.
     */
    private void pairWith(final UpnpDevice target) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (target != null) {
                        pairDevice(DeviceEntry.from(target));
                    }
                } catch (SonyException e) {
                    hadError = true;
                } finally {
                    status = 2;
                }
            }
        }).start();
    }

    /**
     * True until onResume's first-run block sets ver_2; ver_1 is also taken as proof of an earlier
     * run.
     */
    private boolean isFirstRun() {
        return !prefs.getBoolean("ver_1", false) && !prefs.getBoolean("ver_2", false);
    }
    /**
     * Copied from the fit_on_screen preference in onCreate; it picks the layout and whether keys
     * fire on touch down or touch up, and onResume recreates the activity when the preference no
     * longer matches.
     */
    private boolean fitOnScreen;

    /**
     * Used on the first run to default interfaceType to "1" (infrared) with an emitter and "2"
     * (network) without one.
     */
    private boolean hasIrEmitter() {
        ConsumerIrManager irManager = (ConsumerIrManager) getSystemService(CONSUMER_IR_SERVICE);
        return irManager != null && irManager.hasIrEmitter();
    }

    /**
     * Transmits one frequency and pattern pair on a worker thread. An
     * UnsupportedOperationException from the transmitter is reported in a toast as a missing IR
     * port, other errors are printed, and the return value is always "Executed".
     */
    private class IrSendTask extends AsyncTask<Map.Entry, Void, String> {
        @Override
        protected String doInBackground(final Map.Entry... irPattern) {
            try {
                Map.Entry patternEntry = irPattern[0];
                if (patternEntry != null) {
                    services.transmit((Integer) patternEntry.getKey(),
                            (int[]) patternEntry.getValue());
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                new Thread() {
                    public void run() {
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Failed: IR emitter not available! Looks like this phone does not have infrared port.",
                                Toast.LENGTH_LONG).show());
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Executed";
        }
    }

    /**
     * Reads the usea and useisend flags from a settings reply with tags such as
     * <usea>1</usea><useb>0</useb>, which gives usea true and useisend false; any value other than
     * "1" means false. The next fetch is then due in 170000000 ms, about 47 hours. The new flags
     * are read only by the next onCreate.
     */
    private void parseSettings(final String inString) {
        String admobSetting = null;
        String ironSourceSetting = null;
        try {
            admobSetting = findGroup(inString, Pattern.compile("<usea>(.*?)</usea>", Pattern.DOTALL));
            ironSourceSetting = findGroup(inString, Pattern.compile("<useb>(.*?)</useb>", Pattern.DOTALL));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            status = 1;
        }

        if (admobSetting != null && ironSourceSetting != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("usea", "1".equals(admobSetting));
            edit.putBoolean("useisend", "1".equals(ironSourceSetting));
            edit.putLong("settings_time", new Date().getTime() + 170000000L);
            edit.commit();
        }
    }

    /**
     * A failed fetch retries after 20000000 ms, about 5.6 hours, instead of the 47 hours used
     * after a success.
     */
    private void onSettingsError(VolleyError err) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("settings_time", new Date().getTime() + 20000000L);
        edit.commit();
    }

    /**
     * Registers with the TV's accessControl JSON API using a fixed client id and a WOL function
     * grant, optionally with Basic credentials. When the reply body can be read, a Set-Cookie
     * value is saved on device with psk off, DeviceInfoTask starts and the cookie, possibly null,
     * is returned. Every failure returns null and starts DeviceInfoTask when device has no name
     * yet.
     */
    public String registerAccess(String url, final String passwd) {
        HttpURLConnection conn = null;
        try {
            try {
                Map headers = new HashMap();
                if (passwd != null) {
                    headers.put("Authorization", "Basic " + Base64.encodeToString((":" + passwd).getBytes(), Base64.NO_WRAP));
                }
                String json = "{\"id\":13,\"method\":\"actRegister\",\"version\":\"1.0\",\"params\":[{\"clientid\":\"" + appName + ":14a42229-af3d-40e7-b1b2-743331375368c\",\"nickname\":\"" + appName + "\"},[{\"clientid\":\"" + appName + ":14a42229-af3d-40e7-b1b2-743331375368c\",\"value\":\"yes\",\"nickname\":\"" + appName + "\",\"function\":\"WOL\"}]]}";

                headers.put("Content-Type", "application/json");
                headers.put("Content-Length", Integer.toString(json.getBytes("UTF-8").length));
                headers.put("User-Agent", userAgent);

                conn = openConnection(url, headers);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(json.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // getResponseCode waits for the reply; after a 401 getInputStream throws, so the
                // catch below records the error and null is returned once the connection is
                // closed.
                if (conn.getResponseCode() == 401) {
                    // request auth
                    showPairingDialog(url, device.getDeviceId(), true);
                }
                try {
                    try (InputStream is = conn.getInputStream()) {
                        readAll(is);
                        // The thread's connection is the same object as conn, since openConnection
                        // returns it.
                        String cookie = extractCookie(connections.get().getHeaderFields());
                        if (cookie != null) {
                            device.setCookie(cookie);
                            device.setPsk(false);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("device", device.toJson());
                            edit.commit();
                        }
                        new DeviceInfoTask().execute();
                        return cookie;
                    } catch (Exception e) {
                        hadError = true;
                    }
                } finally {
                    closeConnection();
                }
            } catch (IOException e) {
                hadError = true;

                e.getMessage();
                if (conn != null) {
                    try {
                        conn.getResponseMessage();
                    } catch (Exception f) {
                        hadError = true;
                    }
                }
            }
        } finally {
            status = 2;
        }
        if (device != null && device.getName() == null) {
            new DeviceInfoTask().execute();
        }
        return null;
    }

    /**
     * Persists the layout choice and recreates, since onCreate picks the layout from
     * fit_on_screen.
     */
    public void switchToScroll() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("fit_on_screen", false);
        edit.commit();
        recreate();
    }

    /**
     * Posts setPowerStatus with status true to the system endpoint, authenticated like sendSoap
     * with the PSK header and either the cookie or the CERS headers. The 500 ms connect timeout
     * keeps a wake-up attempt short when the TV is not yet reachable; the reply is read and
     * discarded.
     */
    public void sendPowerOn() {
        String url = "http://" + device.getHost() + "/sony/system";
        Map headers = new HashMap();
        HttpURLConnection conn = null;
        String json = "{\"method\":\"setPowerStatus\",\"id\":55,\"params\":[{\"status\":" + true + "}],\"version\":\"1.0\"}";
        try {
            try {
                headers.put("Content-Type", "application/json");
                headers.put("Content-Length", Integer.toString(json.getBytes("UTF-8").length));
                headers.put("User-Agent", userAgent);

                if (device.isPsk()) {
                    headers.put("X-Auth-PSK", "1234");
                }

                if (device.getCookie() != null) {
                    headers.put("Cookie", device.getCookie());
                } else {
                    headers.put("X-CERS-DEVICE-INFO", "Android7/TVSideViewForAndroid2/GT");
                    headers.put("X-CERS-DEVICE-ID", "TVSideView:" + device.getDeviceId());
                }

                conn = openConnection(url, headers);
                conn.setConnectTimeout(500);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(json.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                try {
                    try (InputStream is = conn.getInputStream()) {
                        readAll(is);
                    } catch (Exception ignored) {
                        hadError = true;
                    }
                } finally {
                    closeConnection();
                }
            } catch (IOException e) {
                hadError = true;
                e.getMessage();
                if (conn != null) {
                    try {
                        conn.getResponseMessage();
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            status = 2;
        }

    }

    /**
     * Only disconnects; the thread keeps its connection until openConnection replaces it.
     */
    void closeConnection() {
        HttpURLConnection connection = connections.get();
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Starts SSDP discovery in this order: require Wi-Fi, create the client on first use, and when
     * a search is already running only show the picker again. Otherwise it makes a new multicast
     * lock, replaces the Wi-Fi receiver, opens the picker so the adapter exists before results
     * arrive, and runs discover() on a single-thread executor whose Future stopSearch cancels.
     */
    public void startSearch() {
        if (!checkWifi()) {
            return;
        }
        if (discovery == null) {
            initDiscovery();
        }
        if (discoveryRunning) {
            showDevicePicker();
            return;
        }
        WifiManager manager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Reference counted, so the single acquire in the worker is balanced by the single release
        // in stopSearch.
        multicastLock = manager.createMulticastLock("SSLOCK");
        multicastLock.setReferenceCounted(true);

        // pauses or resumes discovery on WiFi state changes; the last search's receiver goes first
        unregisterWifiReceiver();
        // On reconnect a running search restarts; on disconnect discovery stops and both device
        // lists are cleared together, so picker rows and names stay aligned.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    final NetworkInfo netInfo = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    switch (netInfo.getState()) {
                        case CONNECTED:
                            if (discoveryRunning) {
                                discovery.restart();
                            }
                            break;
                        case DISCONNECTED:
                            discovery.stop();
                            deviceNames.clear();
                            devicesAdapter.clear();
                            break;
                        default:
                            break;
                    }

                }
            }
        };

        registerWifiReceiver();

        showDevicePicker();

        ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
        searchTask = searchExecutor.submit(new Runnable() {
            public void run() {
                discoveryRunning = true;
                multicastLock.acquire();
                discovery.discover();
            }
        });
        // The worker thread ends once the search returns or is cancelled.
        searchExecutor.shutdown();
    }

    public void switchToFit() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("fit_on_screen", true);
        edit.commit();
        recreate();
    }

    /**
     * Turns wake-on-LAN on with sendWolMode, then asks for getSystemSupportedFunction and returns
     * the value of the last result whose option is WOL in any case, or null on an error, a parse
     * failure or no such entry. DeviceInfoTask calls it for mode 4 devices and stores the value as
     * device.name, which the wake-on-LAN code parses as a MAC.
     */
    public String getWolOption() {
        sendWolMode();
        String url = "http://" + device.getHost() + "/sony/system";
        Map headers = new HashMap();
        HttpURLConnection conn = null;
        String json = "{\"id\":19,\"method\":\"getSystemSupportedFunction\",\"version\":\"1.0\",\"params\":[]}";
        try {
            try {
                headers.put("Content-Type", "application/json");
                headers.put("Content-Length", Integer.toString(json.getBytes("UTF-8").length));
                headers.put("User-Agent", userAgent);

                conn = openConnection(url, headers);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(json.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                // A 401 opens the PIN dialog with this system URL and recursive set;
                // getInputStream then throws and null is returned.
                if (conn.getResponseCode() == 401) {
                    // request auth
                    showPairingDialog(url, device.getDeviceId(), true);
                }
                try {
                    try (InputStream is = conn.getInputStream()) {
                        String result = readAll(is);
                        SystemResponse response = SystemResponse.create(result);
                        String option = null;

                        for (List<Result> resultList : response
                                .getResult()) {
                            for (Result item : resultList) {
                                if ("WOL".equals(item.getOption().toUpperCase())) {
                                    option = item.getValue();
                                }
                            }
                        }
                        return option;
                    } catch (Exception e) {
                        hadError = true;
                    }
                } finally {
                    closeConnection();
                }
            } catch (IOException e) {
                hadError = true;
                e.getMessage();
                if (conn != null) {
                    try {
                        conn.getResponseMessage();
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            status = 2;
        }
        return null;
    }

    /**
     * Returns the raw JSON reply to getPowerStatus, or null on any failure including a 401, which
     * also opens the PIN dialog. No cookie, PSK or CERS headers are sent; IrccSendTask only
     * searches the text for standby.
     */
    public String getPowerStatus() {
        String url = "http://" + device.getHost() + "/sony/system";
        Map headers = new HashMap();
        HttpURLConnection conn = null;
        String json = "{\"method\":\"getPowerStatus\",\"id\":50,\"params\":[],\"version\":\"1.0\"}";
        try {
            try {
                headers.put("Content-Type", "application/json");
                headers.put("Content-Length", Integer.toString(json.getBytes("UTF-8").length));
                headers.put("User-Agent", userAgent);

                conn = openConnection(url, headers);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(json.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                if (conn.getResponseCode() == 401) {
                    // request auth
                    showPairingDialog(url, device.getDeviceId(), true);
                }
                try {
                    try (InputStream is = conn.getInputStream()) {
                        return readAll(is);
                    } catch (Exception e) {
                        hadError = true;
                    }
                } finally {
                    closeConnection();
                }
            } catch (IOException e) {
                hadError = true;
                e.getMessage();
                if (conn != null) {
                    try {
                        conn.getResponseMessage();
                    } catch (Exception ignored) {
                    }
                }
            }
        } finally {
            status = 2;
        }
        return null;
    }

    /**
     * A due rate prompt intercepts the back press; adExitPending lets the prompt's button or an
     * ad's close finish the exit later.
     */
    @Override
    public void onBackPressed() {
        if (shouldShowRate()) {
            adExitPending = true;
            showAboutOrRate(this, true);

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the activity in dependency order: prefs before anything that reads them, the layout
     * chosen by fit_on_screen before views are looked up, codes and the background before touches
     * can arrive, and the saved device and ad flags before initAds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fitOnScreen = prefs.getBoolean("fit_on_screen", false);

        nonPersonalized = prefs.getBoolean("nonpersonalized", false);

        setContentView(!fitOnScreen ? R.layout.scrollview : R.layout.fitscreenview);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // One-time block keyed by the 1.4.5 preference: the ad gates first and second open 600000
        // ms (10 minutes) and 700000 ms (about 11.7 minutes) from now, and the first settings
        // fetch is due in about 5.6 hours.
        if (!prefs.getBoolean("1.4.5", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("1.4.5", true);
            edit.putLong("first", new Date().getTime() + 600000L);
            edit.putLong("second", new Date().getTime() + 700000L);
            edit.putLong("settings_time", new Date().getTime() + 20000000L);
            edit.commit();
        }

        irCodesByKey = new IrCodes().getCodes();
        irccCodes = new IrccCodes().getCodes();
        try {
            // MediaPlayer.create returns null when the sound cannot be loaded; onKeyPress checks
            // for that before playing.
            beepPlayer = MediaPlayer.create(this, R.raw.beep);
            if (beepPlayer != null) {
                beepPlayer.setVolume(0.1f, 0.1f);
            }
        } catch (Exception x) {
            System.out.println("media ex");
        }

        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMenu();
            }
        });


        signalImage = findViewById(R.id.signal_img);
        fgImage = findViewById(R.id.fg_img);
        fgImage.setOnTouchListener(buildTouchListener());

        // Decoded toward 316 by 1000 pixels; pixelAt reads key colors from this bitmap.
        background = decodeBackground("file:///android_asset/sam_remote_bg.png", 316, 1000);
        if(status==1) {
            debugLog = "";
        }
        // A missing or unreadable saved device yields a blank Device, which isDeviceReady treats
        // as unpaired.
        device = new Device().parse(prefs.getString("device", null));
        useAdmob = prefs.getBoolean("usea", true);
        useIronSource = prefs.getBoolean("useisend", false);
        Bundle bundle = new Bundle();
        bundle.putString("type", prefs.getString("interfaceType", "1"));


        initAds();
    }

    /**
     * Null until watchScrollHeight has measured; onResume sets it to true on the first run so the
     * about dialog arms that measurement.
     */
    private Boolean needsScroll = null;

    /**
     * In fit-on-screen layout a key fires on touch down; in the scrolling layout it fires on touch
     * up, unless ACTION_SCROLL set touchHeld. Only colors in irCodesByKey count as keys. Every
     * path returns false, leaving the event to the view.
     */
    private View.OnTouchListener buildTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // No break: ACTION_SCROLL marks the touch as held and then runs the touch-down
                    // code as well.
                    case MotionEvent.ACTION_SCROLL:
                        touchHeld = true;
                    case MotionEvent.ACTION_DOWN:
                        if (fitOnScreen) {
                            selectedKey = pixelAt((ImageView) v, event, background);
                            if (irCodesByKey.keySet().contains(selectedKey)) {
                                onKeyPress();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!fitOnScreen) {
                            if (!touchHeld) {
                                selectedKey = pixelAt((ImageView) v, event, background);
                                if (irCodesByKey.keySet().contains(selectedKey)) {
                                    onKeyPress();
                                }
                            }
                        }
                        // No break here either; control falls into the default case, which returns
                        // false.
                        touchHeld = false;
                    default:
                        return false;
                }
                return false;
            }
        };
    }

    /**
     * Maps the touch from view coordinates into bitmap coordinates with the inverse of the image
     * matrix and returns that pixel's ARGB color, or -1 when the point falls outside the bitmap.
     * Example: with the image drawn at twice its size, a touch at (200, 300) reads pixel (100,
     * 150).
     */
    private int pixelAt(ImageView imageView, MotionEvent event, Bitmap bitmap) {
        Matrix inverse = new Matrix();
        imageView.getImageMatrix().invert(inverse);
        // map the touch point to bitmap coordinates
        float[] touchPoint = {event.getX(), event.getY()};
        inverse.mapPoints(touchPoint);
        int x = (int) touchPoint[0];
        int y = (int) touchPoint[1];
        int pixel = -1;
        try {
            pixel = bitmap.getPixel(x, y);
        } catch (IllegalArgumentException ignored) {
        }
        return pixel;
    }

    /**
     * Requests an APS bid for the interstitial slot. With AdMob on, IronSource starts loading at
     * once and a winning bid is only passed to it; without AdMob, IronSource loads after APS
     * answers, on success with the bid info and price set as APS network data, on failure without
     * them.
     */
    private void loadIronSourceInterstitial() {

        DTBAdRequest adLoader = new DTBAdRequest();

        adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize("YOUR_APS_SLOT_UUID"));
        long before = System.currentTimeMillis();
        boolean notAdmob = !useAdmob;
        if (useAdmob) {
            loadIronInterstitial();
        }

        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(com.amazon.device.ads.AdError adError) {
                if (notAdmob) {
                    loadIronInterstitial();
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {

                JSONObject irs = new JSONObject();
                try {
                    irs.put("bidInfo", SDKUtilities.getBidInfo(dtbAdResponse));
                    irs.put("pricePointEncoded", SDKUtilities.getPricePoint(dtbAdResponse));
                    irs.put("uuid", "YOUR_APS_SLOT_UUID");
                    JSONObject isdata = new JSONObject();
                    isdata.put(IronSource.AD_UNIT.INTERSTITIAL.toString(), irs);
                    IronSource.setNetworkData("APS", isdata);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (notAdmob) {
                    loadIronInterstitial();
                }

            }
        });

    }

    /**
     * Loads an AdMob interstitial with the APS custom event extras and muted AppLovin audio. On
     * load it stores the ad and hands it to showPendingInterstitial; when the ad appears it is
     * recorded as shown and the reference cleared. On failure the reference is cleared, the dialog
     * closed and, with useIronSource, an IronSource load is forced.
     */
    private void loadAdmobInterstitial() {
        Bundle extraBundle = DTBAdUtil.createAdMobInterstitialRequestBundle("YOUR_APS_SLOT_UUID");
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder()
                .addCustomEventExtrasBundle(APSAdMobCustomInterstitialEvent.class, extraBundle)
                .addNetworkExtrasBundle(ApplovinAdapter.class, new AppLovinExtras.Builder().setMuteAudio(true).build())
                .build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError e) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Runs after showPendingInterstitial has already recorded the ad, moving
                        // the STI and ENI gates to the moment the ad actually appeared.
                        markInterstitialShown();
                        interstitialAd = null;
                    }
                });
                showPendingInterstitial();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                interstitialAd = null;
                dismissLoading();
                if (useIronSource) {
                    forceInterstitial();
                }
            }
        });
    }

    /**
     * Shows the pending ad from the active network only while resumed and while
     * interstitialPending is set by scheduleInterstitial or maybeShowAds' delayed task.
     * markInterstitialShown clears interstitialPending, so each pending request shows at most one
     * ad; with AdMob on, a ready IronSource ad is not considered here.
     */
    private void showPendingInterstitial() {

        dismissLoading();
        if (resumed && interstitialPending) {
            if (useAdmob) {
                if (interstitialAd != null) {
                    markInterstitialShown();
                    interstitialAd.show(this);
                }
            } else if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
                markInterstitialShown();
            }

        }
    }

    /**
     * Two-pass decode: the first pass with inJustDecodeBounds only reads the size, calcSampleSize
     * picks the reduction, and the second pass decodes the scaled bitmap. It always decodes the
     * sony_remote_bg drawable.
     */
    private Bitmap decodeBackground(String uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.sony_remote_bg, options);
        options.inSampleSize = calcSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(getResources(), R.drawable.sony_remote_bg, options);
    }

    /**
     * Shows a ready IronSource ad after a power-off while resumed, recording it first, and closes
     * the loading dialog in every case.
     */
    private void endInterstitialShow() {
        Log.d("SONYAPP", "endInterstitialShow()");
        if (resumed && IronSource.isInterstitialReady()) {
            markInterstitialShown();
            Log.d("SONYAPP", "IronSource.showInterstitial()");

            IronSource.showInterstitial();
            ironShowing = false;
        }
        dismissLoading();
    }

    /**
     * Starts an IronSource load without opening a show window; unless interstitialPending is
     * already true, the ready callback shows nothing, and the ad waits for endInterstitialShow
     * after a power-off or for the next maybeShowAds.
     */
    private void forceInterstitial() {
        ironShowing = true;
        loadIronSourceInterstitial();
    }

    private boolean ironShowing;

    /**
     * Opens a 9 s window in which a loaded ad may be shown; onScheduledShow closes it.
     */
    private void scheduleInterstitial() {
        interstitialPending = true;
        delayHandler.postDelayed(() -> onScheduledShow(), 9000L);
    }

    /**
     * Requests the remote settings through a new Volley queue; the URL is stored Base64-encoded
     * and decoded here. Success goes to parseSettings and failure to onSettingsError, both
     * delivered on the main thread.
     */
    private void fetchSettings() {
        try {
            Volley.newRequestQueue(getBaseContext(), null)
                    .add(new StringRequest(Request.Method.GET,
                    new String(android.util.Base64.decode(
                            "aHR0cHM6Ly9xd2VydHkucGxhbmV0LmVlL3NldHRpbmdzL3Nvbnl0di8=",
                            android.util.Base64.DEFAULT), "UTF-8"),
                    this::parseSettings, this::onSettingsError));
        } catch (Exception e) {
        } finally {
            status = 0;
        }
    }

    /**
     * 900001 ms, about 15 minutes, added to timeToRate whenever the rate prompt is shown.
     */
    private long getRateDelay() {
        return 900001L;
    }

    /**
     * Clears discoveryRunning at once so the next startSearch begins a new search, then stops
     * discovery and releases the multicast lock on a separate thread. The search future is
     * cancelled with interruption 500 ms later through searchHandler; releasing a lock that is not
     * held throws, and that is printed.
     */
    private void stopSearch() {
        discoveryRunning = false;

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (discovery != null) {
                        discovery.stop();
                    }
                    try {
                        if (multicastLock != null)
                            multicastLock.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    searchHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (searchTask != null) {
                                searchTask.cancel(true);
                            }
                        }
                    }, 500L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returned by SapiTask; only its initial empty value is set in this class.
     */
    private String deviceCaption = "";


    private boolean isIpChanged() {
        return prefs.getBoolean("ipChanged", false);
    }

    /**
     * True from scheduleInterstitial or maybeShowAds' delayed task until an ad is shown or the 9 s
     * timeout cancels it.
     */
    private boolean interstitialPending;

    private boolean isDeviceReady() {
        return device != null && device.isRegistered();
    }

    /**
     * Set when the pre-shared-key prompt is built; an instance field, so a recreated activity can
     * show the prompt again.
     */
    boolean dialogShown;

    /**
     * End of the 9 s window: closes it and the loading dialog without showing anything.
     */
    private void onScheduledShow() {
        cancelInterstitial();
    }

    /**
     * Used in sendSoap's error report; null when there is no device.
     */
    private String getDeviceLabel() {
        if (device != null) {
            return device.getName() + "(" + device.getHost() + ")";
        }
        return null;
    }

    private void cancelInterstitial() {
        interstitialPending = false;
        dismissLoading();
    }

    /**
     * Paired-TV record serialized with Gson into the "device" preference, so renaming a field
     * loses that value from saved devices. name holds whatever DeviceInfoTask stored, a WOL value
     * or an ARP MAC, and the wake-on-LAN code uses it as the MAC; mode comes from the discovered
     * DeviceEntry and selects the registration path in pairDevice.
     */
    private class Device {

        private String name, url, cookie, host, deviceId;
        private int mode;
        private boolean registered, psk;

        /**
         * Null gives a blank, unregistered Device; JSON that Gson cannot read does too, after
         * setting hadError and calling refreshApiService.
         */
        public Device parse(final String json) {
            if (json == null) {
                return new Device();
            }
            final Gson gson = new Gson();
            try {
                return gson.fromJson(json, Device.class);
            } catch (Exception e) {
                hadError = true;
                refreshApiService();
                return new Device();

            } finally {
                status = 1;
            }

        }

        public String getCookie() {
            return cookie;
        }

        public String getName() {
            return name;
        }

        public String getHost() {
            return host;
        }

        public String getUrl() {
            return url;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public int getMode() {
            return mode;
        }

        public boolean isRegistered() {
            return registered;
        }

        public boolean isPsk() {
            return psk;
        }

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setRegistered(boolean registered) {
            this.registered = registered;
        }

        public void setPsk(boolean value) {
            this.psk = value;
        }

        /**
         * Serializes every field, including cookie and psk, which pairing and the pre-shared-key
         * prompt rely on to survive restarts.
         */
        public String toJson(){
            return new Gson().toJson(this);
        }
    }

    /**
     * Finds a value for device.name in the background: for mode 4 the TV's WOL option, and
     * otherwise, or when that came back empty, the MAC of the ARP entry whose IP equals the
     * device's host, searched only on API 28 and lower. The last matching ARP entry wins.
     * Throwable is caught as well, so a failure only leaves the result null.
     */
    private class DeviceInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(final String... params) {
            String result = null;
            try {
                if (device.getMode() == 4) {
                    result = getWolOption();
                }
                if (TextUtils.isEmpty(result) && Build.VERSION.SDK_INT <= 28) {
                    for (ArpTable.ArpEntry arpItem : ArpTable.getEntries()) {
                        if (arpItem.getIp().equals(device.getHost())) {
                            result = arpItem.getMac();
                        }
                    }

                }
            } catch (Exception e) {
                e.getMessage();
            } catch (Throwable ignored) {
            }
            status = 1;
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            try {
                // Only results longer than one character replace the name, and the device is saved
                // with it.
                if (result != null && result.length() > 1) {
                    device.setName(result);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("device", device.toJson());
                    edit.commit();
                }
            } catch (Exception ex) {
                status = 1;
                pairing = false;
            } finally {
                status = 1;
                debugLog += "";
            }
        }
    }

    public static void showAbout(final MainActivity activity) {
        showAboutOrRate(activity, false);
    }

    /**
     * Called from the pairing thread, so the dialog is built inside runOnUiThread. Retry starts a
     * new search; for the new registration type the message adds the Registration Mode hint.
     */
    private void showRegisterDialog(final boolean newMode) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        MainActivity.this);
                String text = "";
                try {
                    text += "" +
                            "If a message for the device registration appears on the TV display then please select \"Register\". \n\n";

                    if (newMode) {
                        text += "Some Sony TV models (manufactured before 2013) have to be put in to \"Registration Mode\" before a registration attempt is made!";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    status = 1;
                }
                alertDialogBuilder.setMessage(text);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton("Retry",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                startSearch();
                            }
                        });
                alertDialogBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();

                try {
                    alertDialog.show();
                } catch (Exception f) {
                    f.printStackTrace();
                }
            }
        });
    }

    private void loadIronInterstitial() {
        IronSource.loadInterstitial();
    }

    /**
     * Clears resumed so ad callbacks stop acting on this activity, and releases the Wi-Fi receiver
     * and any running search.
     */
    @Override
    protected void onDestroy() {
        resumed = false;
        unregisterWifiReceiver();
        stopSearch();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Handles the action bar menu; every item, known or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_search_tv) {
            startSearch();
            return true;
        } else if (item.getItemId() == R.id.menu_fit) {
            switchToFit();
            return true;

        } else if (item.getItemId() == R.id.menu_scroll) {
            switchToScroll();
            return true;

        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, Prefs.class));
            return true;

        } else if (item.getItemId() == R.id.about) {
            showAboutOrRate(activity, false);
            return true;

        }
        return true;
    }

    /**
     * Stops the IR transmitter and the Wi-Fi receiver while in the background; a running search
     * keeps its lock until stopSearch. refreshApiService at the end acts only after an earlier
     * error.
     */
    @Override
    protected void onPause() {
        resumed = false;
        IronSource.onPause(this);
        super.onPause();
        if (services != null && services.isStarted()) {
            services.stop();
        }
        unregisterWifiReceiver();
        refreshApiService();
    }

    /**
     * Runs after onResume, so resumeRefresh already tells whether onResume showed a dialog. With a
     * paired TV it opens the loading dialog and lets maybeShowAds decide; the settings fetch runs
     * only when settings_time has passed and a TV is paired.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (resumeRefresh && isDeviceReady()) {
            showLoading();
            maybeShowAds();
        }
        if (new Date().after(new Date(prefs.getLong("settings_time", 0))) && isDeviceReady()) {
            fetchSettings();
        }
    }

    /**
     * Enables items by position: 0 only in network mode, 1 only in the scrolling layout, 2 only in
     * fit-on-screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.getItem(0).setEnabled(networkMode);
        menu.getItem(1).setEnabled(!fitOnScreen);
        menu.getItem(2).setEnabled(fitOnScreen);
        return true;
    }

    /**
     * Resets authorized so the next power press is judged afresh, and recreates the activity if
     * fit_on_screen changed while it was away. It then shows at most one of the first-run about
     * dialog or a due rate prompt; when neither applies, a pending IP change starts a search.
     * Last, it reads interfaceType into networkMode and either checks Wi-Fi or starts the IR
     * transmitter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        authorized = false;
        resumeRefresh = true;
        IronSource.onResume(this);
        if (fitOnScreen != prefs.getBoolean("fit_on_screen", false)) {
            recreate();
        }

        // only on the first run
        if (isFirstRun()) {
            // First-run defaults: interfaceType from the emitter check, ad gates first and second
            // 18760000 ms (about 5.2 hours) away, and the rate prompt due in 2000000 ms (about 33
            // minutes).
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("interfaceType", hasIrEmitter() ? "1" : "2");
            edit.putBoolean("ver_2", true);
            edit.putLong("first", new Date().getTime() + 18760000L);
            edit.putLong("second", new Date().getTime() + 18760000L);
            edit.putLong("timeToRate", new Date().getTime() + 2000000L);
            edit.commit();
            // needsScroll set to true arms watchScrollHeight in the about dialog, and
            // resumeRefresh false keeps onPostResume from adding the loading dialog and an ad on
            // top of it.
            needsScroll = Boolean.TRUE; resumeRefresh = false;
            showAbout(this);
        } else if (shouldShowRate() && !adExitPending) {
            resumeRefresh = false;
            showAboutOrRate(this, true);
        } else {
            if (isIpChanged()) {
                checkIpChanged();
            } else {
                resumeRefresh = true;
            }
        }

        // Assignment inside the condition: networkMode is recomputed at every resume and is true
        // only for interfaceType "2".
        if (networkMode = "2".equals(prefs.getString("interfaceType", "1"))) {
            checkWifi();
        } else {
            if (services != null && !services.isStarted()) {
                services.start();
            }
        }
    }
}
