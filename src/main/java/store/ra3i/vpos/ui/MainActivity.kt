/*
 * Shows the server's web point-of-sale inside a full-screen WebView and surrounds it with native
 * support: a JavaScript printing bridge, web file uploads with optional camera capture, an
 * edge-swipe action sheet, a status chip with a health dialog, update prompts, fleet commands from
 * local broadcasts, and PIN lock and kiosk behaviour driven by Prefs. onCreate must run first: it
 * sets up the WebView and the bridge before loading the start URL, then registers the connectivity
 * and fleet listeners and a one-minute refresh loop. An upload request moves from startFileChooser
 * through launchFileChooser and fileChooserLauncher to resolveFileChooser, sharing the pending
 * callback and camera-file fields. onResume reapplies kiosk, keep-awake, pinning and idle-lock
 * settings each time, and onDestroy undoes every registration.
 */
package store.ra3i.vpos.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.webkit.ServiceWorkerControllerCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.VPosApp
import store.ra3i.vpos.databinding.ActivityMainBinding
import store.ra3i.vpos.notify.Channels
import store.ra3i.vpos.notify.Escalation
import store.ra3i.vpos.notify.Notifier
import store.ra3i.vpos.notify.ShiftSummary
import store.ra3i.vpos.printing.NetworkPrinter
import store.ra3i.vpos.printing.PrinterBridge
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.printing.PrinterRole
import store.ra3i.vpos.printing.PrinterType
import store.ra3i.vpos.printing.SunmiPrinter
import store.ra3i.vpos.printing.SystemPrinter
import store.ra3i.vpos.service.FleetCommands
import store.ra3i.vpos.service.VposService
import store.ra3i.vpos.update.UpdateChecker
import store.ra3i.vpos.update.UpdateScheduler
import store.ra3i.vpos.update.VersionInfo
import store.ra3i.vpos.util.AppLock
import store.ra3i.vpos.util.DeviceId
import store.ra3i.vpos.util.Feedback
import store.ra3i.vpos.util.Fleet
import store.ra3i.vpos.util.LocaleManager
import store.ra3i.vpos.util.Net
import store.ra3i.vpos.util.NetUtil
import store.ra3i.vpos.util.Prefs
import store.ra3i.vpos.util.RootCheck
import java.io.File
import java.net.URLEncoder

/**
 * الشاشة الرئيسية: تعرض موقع V-POS داخل WebView بملء الشاشة مع جسر الطباعة
 * [PrinterBridge] وقائمة الإجراءات ووضع الكشك والقفل.
 */
class MainActivity : BaseActivity() {

    /**
     * Limits pushLanguageToWeb to one reload for the life of this activity instance. It is set
     * before the reload is posted, so later page loads never reload again, even if the page's
     * stored language still differs.
     */
    private var langReloadDone = false

    /**
     * Assigned in onCreate before anything else touches the views; any access before that throws.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned only in setupBridge. It is the object exposed to page scripts.
     */
    private lateinit var bridge: PrinterBridge
    /**
     * Read by almost every method, so onCreate assigns it before calling any setup step.
     */
    internal lateinit var prefs: Prefs
    /**
     * Runs the splash timeout and the restore-stability check. onDestroy removes all of its
     * callbacks, so neither can fire on a destroyed activity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Makes hideSplash run once, because both onPageFinished and the SPLASH_MAX_MS timeout call
     * it.
     */
    private var splashHidden = false
    /**
     * The single health-check coroutine; starting a new check or closing the dialog cancels it.
     */
    private var healthJob: Job? = null
    /**
     * The open health dialog, or null. showHealthDialog dismisses any previous one before building
     * a new one.
     */
    private var healthDialog: AlertDialog? = null
    /**
     * Null until the first onResume, so that first call only records the URL and never reloads.
     */
    private var observedServerUrl: String? = null
    /**
     * True from the moment loadStartUrl restores a saved screen until the stability timer or
     * onStop resets the strike counter.
     */
    private var restoringSession = false
    /**
     * Set only when the callback was registered (API 24 and up), so onDestroy unregisters only a
     * callback that exists.
     */
    private var connCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The last main-frame http(s) URL that failed while offline. It is the back target of the
     * offline page and of leaveOfflinePage, and it keeps its value after use.
     */
    private var offlineReturnUrl: String? = null
    /**
     * Kept so onDestroy can unregister the same receiver instance.
     */
    private var fleetReceiver: BroadcastReceiver? = null

    // رفع الملفات من الويب: الطلب المعلّق وملف صورة الكاميرا المؤقت.
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The accept types and mode of the open upload request; it is cleared together with
     * pendingFileCallback.
     */
    private var pendingChooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * Set only by buildCameraIntent. The file has content only if the camera app actually wrote to
     * it, which is why the result handler checks its length.
     */
    private var cameraPhotoFile: File? = null
    private var cameraPhotoUri: Uri? = null

    /**
     * Turns the chooser or camera result into the array handed to the page. A non-OK result gives
     * null; picker data goes through parseResult; otherwise the camera photo is used if its file
     * is non-empty. Extra files are dropped unless the field allows several, and any exception
     * gives null so the page still gets an answer.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val uris: Array<Uri>? = try {
                // Cancelling the picker or the camera lands here. Null tells the page nothing was
                // chosen and lets it open a new chooser later.
                if (res.resultCode != Activity.RESULT_OK) {
                    null
                } else {
                    val data = res.data
                    // نتيجة المنتقي إن وُجدت، وإلا صورة الكاميرا إن كُتب ملفها فعلاً.
                    val parsed = if (data != null && (data.data != null || data.clipData != null)) {
                        WebChromeClient.FileChooserParams.parseResult(res.resultCode, data)
                    } else {
                        // Example: the user opens the camera and backs out, leaving a 0-byte file;
                        // takeIf fails, the result is null, and the empty file is deleted below.
                        cameraPhotoUri?.takeIf { (cameraPhotoFile?.length() ?: 0L) > 0L }?.let { arrayOf(it) }
                    }
                    // أكثر من ملف يُقبل فقط حين يسمح الحقل بالاختيار المتعدد.
                    if (parsed != null && parsed.size > 1 &&
                        pendingChooserParams?.mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                    ) arrayOf(parsed[0]) else parsed
                }
            } catch (_: Exception) {
                null
            }
            // الصورة الملتقطة تُسلَّم للويب؛ عدا ذلك يُحذف ملفها المؤقت.
            if (uris?.any { it == cameraPhotoUri } == true) {
                // The captured photo is handed to the page, so its file is kept: the early return
                // skips the deletion below, and forgetting it keeps the next request from deleting it.
                cameraPhotoFile = null; cameraPhotoUri = null
                resolveFileChooser(uris)
                return@registerForActivityResult
            }
            // Cancel, a picker result and an error all land here. The temporary camera file is
            // deleted before answering, so each request leaves no photo behind unless the page
            // received it.
            discardCameraPhoto()
            resolveFileChooser(uris)
        }

    // إذن الكاميرا يُطلب عند فتح منتقي صور؛ نتيجته تحدد إضافة خيار الكاميرا.
    private val cameraPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            launchFileChooser(granted)
        }

    // إذن الإشعارات (Android 13+)؛ عند الموافقة تُشغَّل الخدمة الخلفية.
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Runs only when the user grants the permission; a denial does nothing here.
            if (it) VposService.start(this)
        }

    /**
     * The order matters. prefs must exist before any setup step, the bridge must be attached
     * before the first loadUrl, and the action sheet must be built before onResume's applyKiosk
     * toggles its bottom catcher. The cache is cleared before loadStartUrl, so the first page
     * after a version change loads fresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = Prefs.get(this)
        Net.tuneDnsCache()
        setupWebView()
        setupPullToRefresh()
        // The JavaScript interface is added before loadStartUrl; an interface added to a WebView
        // only becomes visible to pages loaded after it.
        setupBridge()
        setupUi()
        // Also creates bottomCatcher, which applyKiosk shows or hides on every resume.
        setupActionsSheet()
        applyKeepAwake()
        // أول إقلاع بعد تحديث الإصدار: مسح كاش الويب مرة واحدة.
        if ((application as VPosApp).freshBuild) clearWebCache()
        unregisterServiceWorkers()
        loadStartUrl()
        registerConnectivity()
        requestBtPermissions()
        // A silent check shows no toast when the app is up to date, and it offers a deferrable
        // dialog when an update exists.
        checkForUpdate(silent = true)
        runStartupChecks()
        // May open SetupActivity on top of this screen, either at once or after a short delay.
        maybeOnboard()

        // قنوات الإشعارات + إذن Android 13 + أوامر الأسطول وعمل الخلفية.
        Channels.ensure(this)
        requestNotificationPermission()
        registerFleetReceiver()
        ShiftSummary.schedule(this)
        VposService.start(this)
        // Starts the status and update polling that lasts as long as lifecycleScope, which means
        // until onDestroy.
        startUiRefreshLoop()
        // فتح المسار المرفق بالإشعار إن وُجد.
        handleNotificationIntent(intent)

        // الرجوع: يغلق منبثقة الإجراءات أولاً ثم يعيد الشاشة السابقة داخل الويب.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    binding.actionSheet.visibility == View.VISIBLE -> hideActionsSheet()
                    binding.webView.canGoBack() -> binding.webView.goBack()
                }
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
            // لاحقة تُعرّف التطبيق في User-Agent.
            userAgentString = "$userAgentString VPOS/${BuildConfig.VERSION_NAME}"
        }
        WebView.setWebContentsDebuggingEnabled(false)

        // Decides which navigations stay in the WebView. Returning false lets the WebView load the
        // URL; returning true means the app handled it. Only http(s) URLs whose host matches the
        // server host or the update host, including their subdomains, stay inside; everything else
        // goes to an external app.
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // المخطّطات غير http(s) والنطاقات غير الموثوقة تُفتح بتطبيق خارجي.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    openExternally(url)
                    return true
                }
                if (isTrustedWebUrl(url)) return false
                openExternally(url)
                return true
            }

            // Applying the language as soon as a page starts lets the page's scripts read the app
            // language from localStorage.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // حقن لغة التطبيق في الصفحة (localStorage + lang/dir).
                pushLanguageToWeb(view)
            }

            // Runs on every finished load. It removes service-worker registrations again,
            // reapplies the language to the loaded document, stops the refresh spinner, saves the
            // URL only if it is on the server host, and hides the splash screen.
            override fun onPageFinished(view: WebView, url: String) {
                unregisterServiceWorkers()
                pushLanguageToWeb(view)
                binding.swipeRefresh.isRefreshing = false
                rememberUrl(url)
                hideSplash()
            }

            // Only a main-frame error while the device is offline switches to the offline page.
            // Failed sub-resources, and server errors while online, leave the current page as it
            // is.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (request.isForMainFrame && !NetUtil.isOnline(this@MainActivity)) {
                    // احفظ مسار الصفحة التي انقطعت عليها لنعود إليه لاحقاً
                    val failed = request.url?.toString().orEmpty()
                    if (failed.startsWith("http")) offlineReturnUrl = failed
                    view.loadUrl(offlinePageUrl())
                }
                binding.swipeRefresh.isRefreshing = false
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            // The bar is visible only strictly between 0 and 100. For example, 0 hides it, 45
            // shows it at 45, and 100 hides it and ends any refresh spinner.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                binding.progress.progress = newProgress
                if (newProgress >= 100) binding.swipeRefresh.isRefreshing = false
            }

            // startFileChooser always returns true, so the WebView waits for this activity to
            // answer filePathCallback.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean = startFileChooser(filePathCallback, fileChooserParams)
        }

        // Any download link is handed to a system view intent. If no app can open it, the
        // exception is swallowed and nothing is shown.
        binding.webView.setDownloadListener { url, _, _, _, _ ->
            // التنزيلات تُفتح بتطبيق النظام
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The spinner is still reset in the WebView callbacks, although a pull gesture can no longer
     * start it.
     */
    private fun setupPullToRefresh() {
        // السحب للتحديث معطّل.
        binding.swipeRefresh.isEnabled = false
    }

    // ───────────────── رفع ملف من داخل الويب ─────────────────

    /** هل يقبل حقل الرفع الصور؟ (حقل بلا أنواع يقبل كل شيء). */
    private fun chooserAcceptsImage(params: WebChromeClient.FileChooserParams): Boolean {
        val accepts = params.acceptTypes?.filter { it.isNotBlank() } ?: emptyList()
        return accepts.isEmpty() || accepts.any {
            val t = it.trim().lowercase()
            t.startsWith("image/") || t == "*/*" || t.endsWith(".jpg") ||
                t.endsWith(".jpeg") || t.endsWith(".png") || t.endsWith(".webp")
        }
    }

    /**
     * Allows one upload request at a time. A request still pending is answered with null before
     * the new one replaces it. Camera permission is asked for only when the field accepts images
     * and the permission is missing; the permission result then calls launchFileChooser. It always
     * returns true, because the WebView's callback is now held here.
     */
    private fun startFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // طلب جديد قبل إنهاء السابق: أعِد النتيجة الأولى فارغة
        pendingFileCallback?.let {
            pendingFileCallback = null
            try {
                it.onReceiveValue(null)
            } catch (_: Exception) {
            }
        }
        // Deletes a photo left by an earlier request that never reached the page.
        discardCameraPhoto() // بقايا طلب سابق لم تُرفَع
        pendingFileCallback = callback
        pendingChooserParams = params

        val wantsImage = chooserAcceptsImage(params)
        if (wantsImage && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            try {
                // If the permission request cannot be launched, the chooser opens without a camera
                // option instead of leaving the page waiting.
                cameraPermLauncher.launch(Manifest.permission.CAMERA)
            } catch (_: Exception) {
                launchFileChooser(withCamera = false)
            }
            return true
        }
        launchFileChooser(withCamera = wantsImage)
        return true
    }

    /**
     * Reads the pending request back from the fields, because it may run later from the permission
     * callback. If the request is gone by then, resolveFileChooser only clears what remains.
     */
    private fun launchFileChooser(withCamera: Boolean) {
        val params = pendingChooserParams
        val cb = pendingFileCallback
        if (params == null || cb == null) {
            resolveFileChooser(null)
            return
        }
        try {
            // buildCameraIntent returns null when no camera app exists; the code then falls back
            // to the plain picker.
            val camera = if (withCamera) buildCameraIntent() else null
            // الصفحة تطلب الالتقاط مباشرةً (capture): نفتح الكاميرا وحدها دون المنتقي.
            val captureRequested = params.isCaptureEnabled
            // A capture request with no usable camera still opens the chooser rather than failing.
            if (camera != null && captureRequested) {
                fileChooserLauncher.launch(camera)
                return
            }
            // createIntent builds a picker from the field's accept types and mode.
            val picker = params.createIntent()
            val intent = Intent.createChooser(picker, getString(R.string.file_chooser_title))
            if (camera != null) {
                // خيار الكاميرا يُضاف إلى جانب منتقي الملفات
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<android.os.Parcelable>(camera))
            }
            fileChooserLauncher.launch(intent)
        } catch (_: Exception) {
            discardCameraPhoto()
            toast(getString(R.string.file_chooser_none))
            resolveFileChooser(null)
        }
    }

    /** يُعيد النتيجة للويب مرة واحدة فقط ويُصفّر كل ما يخصّ الطلب الجاري. */
    private fun resolveFileChooser(result: Array<Uri>?) {
        val cb = pendingFileCallback
        pendingFileCallback = null
        pendingChooserParams = null
        if (cb != null) {
            try {
                cb.onReceiveValue(result)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Always forgets the file and URI, even when the deletion fails, so a later result cannot be
     * mistaken for this photo.
     */
    private fun discardCameraPhoto() {
        try {
            cameraPhotoFile?.takeIf { it.exists() }?.delete()
        } catch (_: Exception) {
        }
        cameraPhotoFile = null
        cameraPhotoUri = null
    }

    /**
     * Returns null when no activity handles image capture. Otherwise it creates a uniquely named
     * jpg under a camera folder, in external Pictures or in filesDir when external storage is
     * unavailable, and records it in cameraPhotoFile and cameraPhotoUri. The content URI comes
     * from FileProvider; its authority string must match the provider's registration or
     * getUriForFile throws.
     */
    private fun buildCameraIntent(): Intent? {
        return try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(packageManager) == null) return null
            val dir = (getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir)
                .resolve("camera").apply { mkdirs() }
            val file = dir.resolve("vpos_${System.currentTimeMillis()}.jpg")
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            cameraPhotoFile = file
            cameraPhotoUri = uri
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // امنح حق القراءة والكتابة صراحةً لكل تطبيق كاميرا مرشّح
            for (cam in packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                try {
                    grantUriPermission(
                        cam.activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (_: Exception) {
                }
            }
            intent
        } catch (_: Exception) {
            // Clears the fields so the result handler never falls back to a stale URI from a
            // half-built intent.
            cameraPhotoFile = null
            cameraPhotoUri = null
            null
        }
    }

    /**
     * Each Host method wraps its work in runOnUiThread, because JavaScript interface methods are
     * called on a WebView background thread, not the main thread. The bridge is exposed to page
     * scripts under the name AndroidPrinter.
     */
    @SuppressLint("JavascriptInterface")
    private fun setupBridge() {
        val act = this
        val host = object : PrinterBridge.Host {
            override fun ui(block: () -> Unit) {
                runOnUiThread { block() }
            }

            override fun toast(msg: String) {
                runOnUiThread { Toast.makeText(act, msg, Toast.LENGTH_SHORT).show() }
            }

            override fun lockApp() {
                runOnUiThread { lockNow() }
            }

            override fun reloadPage() {
                runOnUiThread { smartReload() }
            }

            override fun clearWebCache() {
                // The qualified call reaches the activity's clearWebCache. Without it, the name
                // would resolve to this Host method and call itself.
                runOnUiThread { this@MainActivity.clearWebCache() }
            }

            override fun evalJs(js: String) {
                runOnUiThread { binding.webView.evaluateJavascript(js, null) }
            }

            override fun systemPrint(jobName: String, html: String) {
                runOnUiThread { SystemPrinter.printHtml(act, jobName, html) }
            }

            override fun openSettings() {
                runOnUiThread {
                    startActivity(Intent(act, SettingsActivity::class.java))
                }
            }
        }
        // Receives the application context and this activity's lifecycleScope, so coroutines the
        // bridge starts there are cancelled when the activity is destroyed.
        bridge = PrinterBridge(applicationContext, host, lifecycleScope)
        binding.webView.addJavascriptInterface(bridge, "AndroidPrinter")
    }

    /** يُعيد تحميل الصفحة إذا تغيّر رابط الخادم في الإعدادات. */
    private fun reloadIfServerChanged() {
        val current = prefs.serverUrl
        val previous = observedServerUrl
        observedServerUrl = current
        if (previous != null && previous != current && prefs.hasServer) {
            binding.webView.loadUrl(homeUrl())
        }
    }

    // ───────────────── الروابط الموثوقة ─────────────────

    /** مضيف خادم التحديث (موثوق داخل WebView بجانب الخادم وفروعه). */
    private fun updateHost(): String = try {
        Uri.parse(UpdateChecker.VERSION_URL)
            .host.orEmpty().lowercase()
    } catch (_: Exception) {
        ""
    }

    private fun canonHost(h: String): String = h.lowercase().removePrefix("www.")

    private fun hostMatches(h: String, base: String) = h.isNotEmpty() && base.isNotEmpty() &&
            (canonHost(h) == canonHost(base) ||
                    canonHost(h).endsWith(".${canonHost(base)}"))

    /**
     * A URL without a host, or one that fails to parse, is never trusted.
     */
    private fun isTrustedWebUrl(url: String): Boolean = try {
        val h = Uri.parse(url).host.orEmpty().lowercase()
        h.isNotEmpty() && (hostMatches(h, serverHost()) ||
                hostMatches(h, updateHost()))
    } catch (_: Exception) {
        false
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the link in a separate task. If no app can handle it, a toast
     * tells the user.
     */
    private fun openExternally(url: String) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            toast(getString(R.string.no_app_for_link))
        }
    }

    /**
     * يكتب لغة التطبيق في localStorage ويضبط lang/dir للصفحة؛ إن كانت الصفحة
     * على لغة أخرى يُعاد تحميلها مرة واحدة.
     */
    private fun pushLanguageToWeb(view: WebView) {
        val lang = LocaleManager.current(this)
        val js = """
            (function(){try{
              var prev = localStorage.getItem('language');
              localStorage.setItem('language','$lang');
              var h = document.documentElement;
              if (h) { h.setAttribute('lang','$lang'); h.setAttribute('dir','${if (lang == LocaleManager.AR) "rtl" else "ltr"}'); }
              return prev || '';
            }catch(e){return ''}})()
        """.trimIndent()
        try {
            view.evaluateJavascript(js) { result ->
                val prev = result?.trim('"')?.trim().orEmpty()
                if (!langReloadDone && prev.isNotEmpty() && prev != lang) {
                    langReloadDone = true
                    // Posting defers the reload until the evaluateJavascript callback has
                    // returned.
                    view.post { view.reload() }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns "" when no server URL is set or it cannot be parsed; isOnServer then rejects every
     * URL.
     */
    private fun serverHost(): String = try {
        Uri.parse(prefs.serverUrl).host.orEmpty().lowercase()
    } catch (_: Exception) {
        ""
    }

    /**
     * Requires an exact host match, stricter than hostMatches: subdomains and the www form are not
     * treated as being on the server. Restore, rememberUrl and notification paths all rely on
     * this.
     */
    private fun isOnServer(url: String): Boolean = try {
        val h = Uri.parse(url).host.orEmpty().lowercase()
        h.isNotEmpty() && h == serverHost()
    } catch (_: Exception) {
        false
    }

    /** يحفظ آخر رابط على الخادم لاستعادته عند الإقلاع التالي. */
    private fun rememberUrl(url: String) {
        if (!isOnServer(url)) return
        prefs.lastUrl = url
        prefs.lastUrlAt = System.currentTimeMillis()
    }

    /**
     * رابط الإقلاع: آخر شاشة إن كانت حديثة وعلى الخادم، وإلا الصفحة الرئيسية.
     * الاستعادة تُحتسب محاولة؛ إن تكررت دون استقرار تُلغى.
     */
    private fun loadStartUrl() {
        if (!prefs.hasServer) {
            binding.webView.loadUrl("file:///android_asset/offline.html")
            return
        }
        // These headers go only with this first request; later loadUrl calls in this class send
        // headers only from leaveOfflinePage.
        val headers = mapOf(
            "X-VPOS-Device" to DeviceId.get(this),
            "Accept-Language" to if (LocaleManager.current(this) == LocaleManager.AR) "ar,en;q=0.8"
            else "en,ar;q=0.8"
        )
        val last = prefs.lastUrl
        val fresh = System.currentTimeMillis() - prefs.lastUrlAt < RESTORE_MAX_AGE_MS
        val tooManyStrikes = prefs.restoreStrikes >= RESTORE_MAX_STRIKES
        if (tooManyStrikes) {
            prefs.restoreStrikes = 0
            prefs.lastUrl = ""
        }
        if (prefs.restoreLastScreen && !tooManyStrikes && last.isNotBlank() && fresh &&
            isOnServer(last) && last != homeUrl()
        ) {
            restoringSession = true
            prefs.restoreStrikes = prefs.restoreStrikes + 1
            mainHandler.postDelayed({
                if (restoringSession) {
                    prefs.restoreStrikes = 0
                    restoringSession = false
                }
            }, RESTORE_STABLE_MS)
            binding.webView.loadUrl(last, headers)
            toast(getString(R.string.restored_last_screen))
        } else {
            binding.webView.loadUrl(homeUrl(), headers)
        }
    }

    /**
     * probe = true makes the first chip update check the printer directly instead of trusting
     * cached fleet state.
     */
    private fun setupUi() {
        binding.brandBadge.text = "V-POS"
        binding.splashBrand.text = "V-POS"
        binding.btnLock.setOnClickListener { lockNow() }
        binding.btnMenu.setOnClickListener { showMenu(it) }
        binding.statusChip.setOnClickListener { showHealthDialog() }
        refreshTopBar()
        refreshStatusChip(probe = true)

        // إخفاء الشاشة الترحيبية تلقائياً إن تأخر تحميل الصفحة
        mainHandler.postDelayed({ hideSplash() }, SPLASH_MAX_MS)
    }

    private fun hideSplash() {
        if (splashHidden) return
        splashHidden = true
        binding.splash.animate().alpha(0f).setDuration(350).withEndAction {
            binding.splash.visibility = View.GONE
        }.start()
    }

    /**
     * Example: device "Till 1" and branch "North" give "Till 1 • North"; a branch alone gives "•
     * North"; neither gives an empty title. Kiosk mode hides the whole bar.
     */
    private fun refreshTopBar() {
        val deviceName = prefs.deviceName
        val branch = prefs.branchTag
        val title = buildString {
            if (deviceName.isNotBlank()) append(deviceName)
            if (branch.isNotBlank()) {
                if (isNotEmpty()) append(' ')
                append("• ").append(branch)
            }
        }
        binding.titleText.text = title
        binding.brandBadge.visibility =
            if (resources.getBoolean(R.bool.topbar_show_brand)) View.VISIBLE
            else View.GONE
        binding.topBar.visibility = if (prefs.kioskMode) View.GONE
        else View.VISIBLE
    }

    /**
     * شريحة الحالة: الشبكة وزمن الاستجابة وحالة طابعة الفواتير ووضع الكشك.
     * تُستعمل آخر حالة من Fleet ما لم تقدم، وإلا تُفحص الطابعة من جديد.
     */
    internal fun refreshStatusChip(probe: Boolean = false, known: Boolean? = null) {
        val chip = binding.statusChip
        val online = NetUtil.isOnline(this)
        val type = NetUtil.connectionType(this)
        val kioskTag = if (prefs.kioskMode) " · ${getString(R.string.status_kiosk)}" else ""

        fun render(printerOk: Boolean?) {
            val label = when (printerOk) {
                true -> getString(R.string.status_printer_ok)
                false -> getString(R.string.status_printer_down)
                null -> getString(R.string.status_printer_none)
            }
            val latency = Fleet.lastLatencyMs
            chip.text = buildString {
                append(type)
                // A negative latency is left out of the text and, because no threshold is
                // exceeded, does not affect the colour.
                if (latency >= 0) append(" · ").append(latency).append("ms")
                append(" · ").append(label).append(kioskTag)
            }
            chip.backgroundTintList = ColorStateList.valueOf(
                when {
                    printerOk == false -> CHIP_RED
                    latency > LATENCY_SLOW_MS -> CHIP_RED
                    latency > LATENCY_GOOD_MS -> CHIP_AMBER
                    printerOk == null -> CHIP_GREY
                    else -> CHIP_GREEN
                }
            )
        }

        when {
            !online -> {
                chip.text = getString(R.string.status_offline)
                chip.backgroundTintList = ColorStateList.valueOf(CHIP_RED)
            }

            Fleet.consecutiveFailures >= 2 -> {
                chip.text = getString(R.string.status_server_unreachable)
                chip.backgroundTintList = ColorStateList.valueOf(CHIP_RED)
            }

            known != null -> render(known)

            // حالة حديثة من Fleet: تُعرض دون فحص جديد
            !probe && System.currentTimeMillis() - Fleet.lastCheckinAt <= PRINTER_STATE_STALE_MS -> {
                render(Fleet.lastPrinterOnline)
            }

            else -> {
                chip.text = "$type · ${getString(R.string.status_checking)}$kioskTag"
                chip.backgroundTintList = ColorStateList.valueOf(CHIP_AMBER)
                // The chip shows a checking state in amber until this coroutine renders the
                // result.
                lifecycleScope.launch {
                    val active = PrinterManager.get(this@MainActivity).active(PrinterRole.INVOICE)
                    val printerOk: Boolean? = when {
                        active == null -> null
                        // A network printer is pinged at its ip and port. Of the other types, one
                        // asks its printer class whether it is connected and every other type
                        // counts as reachable. With no invoice printer configured the state is
                        // null, shown in grey.
                        active.type != PrinterType.NETWORK -> if (active.type == PrinterType.SUNMI)
                            SunmiPrinter.isConnected() else true

                        else -> NetworkPrinter.ping(active.ip, active.port, 1500)
                    }
                    render(printerOk)
                }
            }
        }
    }

    /** نافذة الحالة المفصّلة: الشبكة، الخادم وزمن الاستجابة، الطابعة، وآخر الأحداث. */
    private fun showHealthDialog() {
        healthJob?.cancel()
        try {
            healthDialog?.dismiss()
        } catch (_: Exception) {
        }

        val density = resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        // ألوان النص من السمة الحالية
        val tv = android.util.TypedValue()
        theme.resolveAttribute(
            com.google.android.material.R.attr.colorOnSurface, tv, true
        )
        val onSurface = tv.data
        // Keeps the RGB of the theme's text colour and replaces its alpha byte with 0xB0, giving a
        // partly transparent secondary text colour.
        val onSurfaceDim = (onSurface and 0x00FFFFFF) or (0xB0 shl 24)

        val pad = resources.getDimensionPixelSize(R.dimen.health_panel_pad)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, dp(4))
        }
        fun line(sizeSp: Float, color: Int, topDp: Int = 0) = TextView(this).apply {
            textSize = sizeSp
            setTextColor(color)
            setPadding(0, dp(topDp), 0, 0)
        }
        val netLine = line(15f, onSurface)
        val serverLine = line(15f, onSurface, 10)
        // مخطط زمن الاستجابة
        val sparkline =
            SparklineView(this).apply {
                desiredHeight = resources.getDimensionPixelSize(R.dimen.health_spark_h)
                // The first three colours are taken from the chip palette, and the dimmed text
                // colour is passed as the fourth.
                setColors(CHIP_GREEN, CHIP_GREEN, CHIP_RED, onSurfaceDim)
            }
        val printerLine = line(15f, onSurface, 10)

        val queueLine = line(13f, onSurfaceDim, 10)
        val logTitle = line(13f, onSurfaceDim, 12)
        val logBody = line(12f, onSurfaceDim, 2).apply {
            setLineSpacing(dp(2).toFloat(), 1f)
        }
        val refreshBtn = MaterialButton(
            this, null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            text = getString(R.string.health_refresh)
            isAllCaps = false
        }
        panel.addView(netLine)
        panel.addView(serverLine)
        panel.addView(
            sparkline,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4) })
        panel.addView(printerLine)
        panel.addView(queueLine)
        panel.addView(logTitle)
        panel.addView(logBody)
        panel.addView(
            refreshBtn, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) })
        netLine.text = getString(R.string.health_checking)

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.health_title))
            .setView(ScrollView(this).apply { addView(panel) })
            .setPositiveButton(getString(R.string.health_close), null)
            .setNeutralButton(getString(R.string.menu_diagnostics)) { _, _ ->
                startActivity(Intent(this, DiagnosticsActivity::class.java))
            }
            .create()
        healthDialog = dialog

        fun refresh() {
            healthJob?.cancel() // زر "تحديث" يُلغي الفحص السابق ولا يكدّسه
            // The button is disabled each time a check starts; this method never enables it again.
            refreshBtn.isEnabled = false
            healthJob = lifecycleScope.launch {
                refreshHealthDialog(
                    dialog, netLine, serverLine, onSurface, sparkline,
                    printerLine, queueLine, logTitle, logBody, refreshBtn
                )
            }
        }
        // Cancels the running check and clears both fields, so a later showHealthDialog finds
        // nothing left to cancel.
        dialog.setOnDismissListener {
            healthJob?.cancel()
            healthJob = null
            healthDialog = null
        }
        refreshBtn.setOnClickListener { refresh() }
        dialog.show()
        // show() comes first, so the first check runs with the dialog already on screen.
        refresh()
    }

    /**
     * The item ids 1 to 7 exist only inside this method, and the click handler maps them back to
     * actions. Returning true marks every click as handled.
     */
    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, 1, 0, getString(R.string.menu_reload))
        popup.menu.add(0, 2, 0, getString(R.string.menu_settings))
        popup.menu.add(0, 3, 0, getString(R.string.menu_diagnostics))
        popup.menu.add(0, 4, 0, getString(R.string.menu_clear_cache))
        popup.menu.add(0, 5, 0, getString(R.string.menu_check_update))
        popup.menu.add(0, 6, 0, getString(R.string.menu_lock))
        popup.menu.add(0, 7, 0, getString(R.string.menu_language))
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> smartReload()
                2 -> startActivity(Intent(this, SettingsActivity::class.java))
                3 -> startActivity(Intent(this, DiagnosticsActivity::class.java))
                4 -> {
                    clearWebCache()
                    toast(getString(R.string.cache_cleared))
                    smartReload()
                }

                5 -> checkForUpdate(silent = false)
                6 -> lockNow()
                7 -> LocaleManager.toggle(this)
            }
            true
        }
        popup.show()
    }

    /**
     * Always shows the short duration. The Host passed to the bridge shows its own toast through
     * runOnUiThread.
     */
    internal fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    // ───────────────── روابط الخادم ─────────────────

    /** المخطط والمضيف والمنفذ من رابط الخادم، أو نص فارغ. */
    private fun baseHost(): String = try {
        val u = Uri.parse(prefs.serverUrl)
        if (u.host.isNullOrBlank()) "" else "${u.scheme}://${u.host}${if (u.port > 0) ":${u.port}" else ""}"
    } catch (_: Exception) {
        ""
    }

    private fun liteUrl(): String = baseHost() + "/lite-pos"

    /**
     * Worker mode starts at the lite-pos path on the server's base host instead of the configured
     * server URL.
     */
    private fun homeUrl(): String = if (prefs.workerMode) liteUrl() else prefs.serverUrl

    /** صفحة انقطاع الاتصال مع رابط العودة (back=...). */
    private fun offlinePageUrl(): String {
        val back = URLEncoder.encode(offlineReturnUrl ?: homeUrl(), "UTF-8")
        return "file:///android_asset/offline.html?back=$back"
    }

    private fun isOnOfflinePage(): Boolean {
        val u = binding.webView.url ?: return false
        return u.startsWith("file://")
    }

    /** يعود من صفحة الانقطاع إلى الرابط المحفوظ (أو الرئيسية). */
    private fun leaveOfflinePage(): Boolean {
        if (isOnOfflinePage() && prefs.hasServer) {
            val target = offlineReturnUrl?.takeIf { isOnServer(it) } ?: homeUrl()
            val headers = mapOf(
                "X-VPOS-Device" to DeviceId.get(this),
                "Accept-Language" to if (LocaleManager.current(this) == LocaleManager.AR) "ar,en;q=0.8"
                else "en,ar;q=0.8"
            )
            binding.webView.loadUrl(target, headers)
            return true
        }
        return false
    }

    /** يُعيد التحميل، أو يغادر صفحة الانقطاع إن كانت معروضة. */
    private fun smartReload() {
        if (!leaveOfflinePage()) binding.webView.reload()
    }


    // ───────────────── قائمة الإجراءات العائمة ─────────────────

    private var bottomCatcher: View? = null
    /**
     * The down position shared by both edge catchers; each one resets it on its own ACTION_DOWN.
     */
    private var edgeDownY = 0f

    /** يبني لوحة الإجراءات ويُفعّل فتحها بالسحب من الحواف. */
    private fun setupActionsSheet() {
        val sheet = binding.actionSheet
        val dp = resources.displayMetrics.density
        fun sdp(v: Int) = (v * dp).toInt()

        // مقبض سحب بصري
        sheet.addView(View(this).apply {
            setBackgroundColor(0x33FFFFFF)
            layoutParams = LinearLayout.LayoutParams(sdp(40), sdp(4)).apply {
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                bottomMargin = sdp(10)
            }
        })
        sheet.addView(TextView(this).apply {
            text = getString(R.string.actions_title)
            setTextColor(CHIP_AMBER); textSize = 13f
            setPadding(0, 0, 0, sdp(8))
        })

        // The order of this list is the order of the grid cells, left to right and then top to
        // bottom.
        val actions = listOf(
            Act(getString(R.string.menu_reload), R.drawable.ic_act_reload) { smartReload() },
            Act(getString(R.string.action_lite_pos), R.drawable.ic_act_lite) {
                binding.webView.loadUrl(liteUrl())
            },
            Act(getString(R.string.action_full_pos), R.drawable.ic_act_full) {
                binding.webView.loadUrl(prefs.serverUrl)
            },
            Act(getString(R.string.menu_clear_cache), R.drawable.ic_act_cache) {
                clearWebCache(); smartReload(); toast(getString(R.string.cache_cleared))
            },
            Act(getString(R.string.menu_lock), R.drawable.ic_act_lock) {
                lockNow()
            },
            Act(getString(R.string.menu_language), R.drawable.ic_act_lang) {
                LocaleManager.toggle(this)
            },
            Act(getString(R.string.menu_settings), R.drawable.ic_act_settings) {
                startActivity(Intent(this, SettingsActivity::class.java))
            },
            Act(getString(R.string.menu_diagnostics), R.drawable.ic_act_diag) {
                startActivity(Intent(this, DiagnosticsActivity::class.java))
            },
            Act(getString(R.string.menu_check_update), R.drawable.ic_act_update) {
                checkForUpdate(silent = false)
            }
        )

        // جدول 3 أعمدة: كل زر خلية (أيقونة فوق نص)
        val rippleBg = android.util.TypedValue().also {
            theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        }.resourceId
        val grid = GridLayout(this).apply { columnCount = 3 }
        actions.forEach { act ->
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setPadding(sdp(4), sdp(12), sdp(4), sdp(12))
                setBackgroundResource(rippleBg)
                // The sheet starts closing before the action runs, so an action that opens another
                // screen does not leave the sheet open behind it.
                setOnClickListener { hideActionsSheet(); act.run() }
            }
            cell.addView(ImageView(this).apply {
                setImageResource(act.icon)
                imageTintList = ColorStateList.valueOf(CHIP_AMBER)
                layoutParams = LinearLayout.LayoutParams(sdp(30), sdp(30))
            })
            cell.addView(TextView(this).apply {
                text = act.label
                textSize = 12f
                setTextColor(Color.WHITE)
                gravity = android.view.Gravity.CENTER
                maxLines = 2
                setPadding(0, sdp(6), 0, 0)
            })
            // Width 0 with weight 1 in each column spec splits the row into three equal columns.
            grid.addView(
                cell,
                GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f)
                ).apply { width = 0 }
            )
        }
        sheet.addView(grid, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // الضغط خارج اللوحة يغلقها
        binding.sheetScrim.setOnClickListener { hideActionsSheet() }

        // السحب لأسفل على الحافة العلوية الخفية يفتح القائمة
        val thresholdPx = sdp(36)
        binding.edgeCatcher.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> edgeDownY = ev.rawY
                // The visibility check stops later move events in the same drag from opening the
                // sheet again. Returning true consumes every touch on the strip.
                MotionEvent.ACTION_MOVE -> if (ev.rawY - edgeDownY > thresholdPx && sheet.visibility != View.VISIBLE) {
                    showActionsSheet()
                }
            }
            true
        }

        // لاقط سفلي: السحب لأعلى من الحافة السفلية يفتح القائمة (يظهر في وضع الكشك)
        val bottom = View(this)
        val rootFrame = binding.root
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, sdp(24)
        ).apply { gravity = android.view.Gravity.BOTTOM }
        // Added as the last child of the root frame, so it is drawn above the WebView and receives
        // touches in the bottom strip first.
        rootFrame.addView(bottom, lp)
        bottom.visibility = View.GONE
        bottom.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> edgeDownY = ev.rawY
                MotionEvent.ACTION_MOVE -> if (edgeDownY - ev.rawY > thresholdPx && sheet.visibility != View.VISIBLE) {
                    showActionsSheet()
                }
            }
            true
        }
        bottomCatcher = bottom
    }

    /**
     * The sheet is made visible before post() so it gets laid out. Inside post() its height is
     * known, the sheet is moved down by that height, and it slides up over 180 ms.
     */
    private fun showActionsSheet() {
        val sheet = binding.actionSheet
        binding.sheetScrim.visibility = View.VISIBLE
        sheet.visibility = View.VISIBLE
        sheet.post {
            sheet.translationY = sheet.height.toFloat()
            sheet.animate().translationY(0f).setDuration(180).start()
        }
        // اهتزاز خفيف عند فتح اللوحة
        Feedback.vibrate(this, 20)
    }

    /**
     * Views are hidden only when the animation ends, and translationY is reset so the next show
     * starts from a clean state.
     */
    private fun hideActionsSheet() {
        val sheet = binding.actionSheet
        sheet.animate().translationY(sheet.height.toFloat()).setDuration(160).withEndAction {
            sheet.visibility = View.GONE
            sheet.translationY = 0f
            binding.sheetScrim.visibility = View.GONE
        }.start()
    }

    /**
     * The root warning is a toast only; the app keeps running either way.
     */
    private fun runStartupChecks() {
        if (RootCheck.isSuspicious()) {
            toast(getString(R.string.warn_rooted))
        }
        lifecycleScope.launch {
            // تنبيه عابر إن لم تكن الشبكة متاحة عند الإقلاع
            if (!NetUtil.isOnline(this@MainActivity)) {
                runOnUiThread { toast(getString(R.string.no_internet)) }
            }
        }
    }

    /** كل دقيقة: تحديث شريحة الحالة وفحص التحديثات المجدولة. */
    private fun startUiRefreshLoop() {
        lifecycleScope.launch {
            runOnUiThread { refreshStatusChip() }
            try {
                UpdateScheduler.poll(this@MainActivity)?.let {
                    runOnUiThread { promptUpdate(it, deferrable = true) }
                }
            } catch (_: Exception) {
            }
            while (true) {
                delay(60_000L)
                runOnUiThread { refreshStatusChip() }
                try {
                    UpdateScheduler.poll(this@MainActivity)?.let {
                        runOnUiThread {
                            promptUpdate(it, deferrable = true)
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    // ──────────────────── أوامر الأسطول ────────────────────

    /** يسجّل مستقبلاً محلياً لأوامر الأسطول. */
    private fun registerFleetReceiver() {
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val cmd = intent?.getStringExtra(FleetCommands.EXTRA_COMMAND) ?: return
                handleFleetCommand(cmd, intent.getStringExtra(FleetCommands.EXTRA_PAYLOAD))
            }
        }
        fleetReceiver = r
        LocalBroadcastManager.getInstance(this).registerReceiver(r, IntentFilter(FleetCommands.ACTION))
    }

    /**
     * Needed only on Android 13 and later. If the permission is already granted, nothing is shown.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        try {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } catch (_: Exception) {
        }
    }

    /**
     * يُوقف تنبيهات التصعيد، وإن حمل الإشعار مساراً (vpos.open_path) يفتحه على
     * الخادم مرة واحدة.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        Escalation.disarmAll(this)
        val path = intent?.getStringExtra(Notifier.EXTRA_OPEN_PATH) ?: return
        intent.removeExtra(Notifier.EXTRA_OPEN_PATH)
        val host = baseHost()
        // A path that would move the URL off the server host is not loaded.
        if (host.isEmpty() || !isOnServer(host + path)) return
        binding.webView.loadUrl(host + path)
    }

    /**
     * setIntent makes getIntent return this newer intent instead of the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /** ينفّذ أمر أسطول مستلماً عبر البث المحلي. */
    private fun handleFleetCommand(command: String, payload: String?) {
        when (command) {
            "reload" -> smartReload()

            "clear_cache" -> {
                clearWebCache(); smartReload(); toast(getString(R.string.cache_cleared))
            }

            "update" -> checkForUpdate(silent = false)
            "lock" -> lockNow()
            "wipe" -> {
                // يمسح بيانات الويب والكوكيز وآخر رابط، ثم يفتح الخادم
                clearWebCache()
                try {
                    CookieManager.getInstance().removeAllCookies(null)
                } catch (_: Exception) {
                }
                prefs.lastUrl = ""
                binding.webView.loadUrl(prefs.serverUrl)
                toast(getString(R.string.device_data_wiped))
            }

            "toast" -> if (!payload.isNullOrBlank()) {
                toast(payload)
                Feedback.beep(); Feedback.vibrate(this, 200)
            }
        }
    }

    /** أول تشغيل: يفتح شاشة الإعداد إن لم يُضبط الخادم أو لم يكتمل الإعداد. */
    private fun maybeOnboard() {
        if (!prefs.hasServer) {
            try {
                startActivity(Intent(this, SetupActivity::class.java))
            } catch (_: Exception) {
            }
            return
        }
        if (prefs.setupDone || prefs.firstRunDone) return
        // بعد تأخير قصير
        binding.root.postDelayed({
            try {
                startActivity(Intent(this, SetupActivity::class.java))
            } catch (_: Exception) {
            }
        }, 900)
    }

    /** القفل التلقائي بعد مدة خمول، حين يكون رمز PIN مفعّلاً ومضبوطاً. */
    private val idleHandler = Handler(Looper.getMainLooper())
    /**
     * Checks the PIN settings again when it fires, so a PIN turned off after the timer was set
     * does not lock the app.
     */
    private val idleRunnable = Runnable {
        if (prefs.pinEnabled && prefs.pinCode.isNotBlank()) lockNow()
    }

    /**
     * Each call restarts the countdown. Example: idleLockMinutes 5 posts the runnable 300000 ms
     * later; 0 or a missing PIN leaves no timer running.
     */
    private fun resetIdleTimer() {
        idleHandler.removeCallbacks(idleRunnable)
        val mins = prefs.idleLockMinutes
        if (mins > 0 && prefs.pinEnabled && prefs.pinCode.isNotBlank()) {
            idleHandler.postDelayed(idleRunnable, mins * 60_000L)
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        resetIdleTimer()
    }

    /** تثبيت الشاشة (lock task) حسب الإعداد. */
    private fun applyScreenPinning() {
        try {
            if (prefs.screenPinning) startLockTask() else stopLockTask()
        } catch (_: Exception) {
        }
    }

    /** أذونات البلوتوث (Android 12+) أو الموقع في الإصدارات الأقدم. */
    private fun requestBtPermissions() {
        try {
            val needed = mutableListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                needed += Manifest.permission.BLUETOOTH_CONNECT
                needed += Manifest.permission.BLUETOOTH_SCAN
            } else {
                needed += Manifest.permission.ACCESS_FINE_LOCATION
            }
            val missing = needed.filter {
                ContextCompat.checkSelfPermission(
                    this,
                    it
                ) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                ActivityCompat.requestPermissions(
                    this,
                    missing.toTypedArray(),
                    1201
                )
            }
        } catch (_: Exception) {
        }
    }

    /** يُبقي الشاشة مضاءة حسب الإعداد. */
    private fun applyKeepAwake() {
        if (prefs.keepAwake) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** وضع الكشك: إخفاء أشرطة النظام وتفعيل لواقط الحواف. */
    private fun applyKiosk() {
        binding.edgeCatcher.visibility = if (prefs.kioskMode) View.VISIBLE else View.GONE
        bottomCatcher?.visibility = if (prefs.kioskMode) View.VISIBLE else View.GONE
        val controller = WindowInsetsControllerCompat(window, binding.root)
        if (prefs.kioskMode) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /** يُقفل التطبيق فوراً إن كان رمز PIN مضبوطاً، وإلا ينبّه لضبطه. */
    private fun lockNow() {
        if (prefs.pinEnabled && prefs.pinCode.isNotBlank()) {
            AppLock.locked = true
            startActivity(Intent(this, PinActivity::class.java))
        } else {
            toast(getString(R.string.set_pin_first))
        }
    }

    /**
     * clearCache(true) also removes disk files, clearHistory empties back navigation, and
     * WebStorage drops localStorage along with the stored language, so the next language push
     * finds no previous value and does not reload. Cookies are only flushed here; only the "wipe"
     * command removes them.
     */
    private fun clearWebCache() {
        try {
            binding.webView.clearCache(true)
            binding.webView.clearHistory()
            WebStorage.getInstance().deleteAllData()
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    /** يُلغي تسجيل عمال الخدمة في الصفحة ويضع عميلاً لعمال الخدمة في WebView. */
    private fun unregisterServiceWorkers() {
        try {
            binding.webView.evaluateJavascript(
                "if('serviceWorker' in navigator){navigator.serviceWorker.getRegistrations()" +
                        ".then(function(rs){rs.forEach(function(r){r.unregister();});}).catch(function(e){});}",
                null
            )
        } catch (_: Exception) {
        }
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) {
                ServiceWorkerControllerCompat.getInstance()
                    .setServiceWorkerClient(UnregisterServiceWorkersClient())
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Any update found is offered in a dialog, deferrable only for silent checks. A manual check
     * with nothing new shows the latest-version toast.
     */
    private fun checkForUpdate(silent: Boolean) {
        lifecycleScope.launch {
            val info = UpdateChecker.check(this@MainActivity)
            if (info == null) {
                if (!silent) toast(getString(R.string.latest_version))
                return@launch
            }
            promptUpdate(info, deferrable = silent)
        }
    }

    /** يعرض نافذة التحديث؛ التحديث القابل للتأجيل يُتاح فيه "لاحقاً". */
    private fun promptUpdate(info: VersionInfo, deferrable: Boolean) {
        if (isFinishing || isDestroyed) return
        if (deferrable && UpdateScheduler.isDeferred(this, info.build)) return
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.update_available, info.name))
            .setMessage(info.notes.ifBlank { getString(R.string.update_notes_default) })
            .setPositiveButton(getString(R.string.download)) { _, _ ->
                toast(getString(R.string.downloading_update))
                lifecycleScope.launch { downloadUpdate(this@MainActivity, info) }
            }
        if (deferrable) {
            builder.setNegativeButton(getString(R.string.update_later)) { _, _ ->
                UpdateScheduler.defer(
                    this,
                    info.build
                )
            }
        } else {
            builder.setNegativeButton(getString(R.string.cancel), null)
        }
        builder.show()
    }

    /** يتابع الشبكة الافتراضية: عند عودتها يغادر صفحة الانقطاع ويحدّث الحالة. */
    private fun registerConnectivity() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    runOnUiThread {
                        try {
                            binding.webView.setNetworkAvailable(true)
                        } catch (_: Exception) {
                        }
                        leaveOfflinePage()
                        refreshStatusChip(probe = true)
                    }
                    lifecycleScope.launch { UpdateScheduler.recheckOnConnect(this@MainActivity) }
                    // مهام الطباعة المعلّقة تُرسل عند عودة الشبكة.
                    lifecycleScope.launch { flushQueuedPrints(this@MainActivity) }
                }

                override fun onLost(network: Network) {
                    runOnUiThread { refreshStatusChip() }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(callback)
                connCallback = callback
            }
        } catch (_: Exception) {
        }
    }

    /** عند العودة للتطبيق وهو مقفل يُطلب رمز PIN. */
    override fun onStart() {
        super.onStart()
        if (prefs.pinEnabled && prefs.pinCode.isNotBlank() && AppLock.locked) {
            startActivity(Intent(this, PinActivity::class.java))
        }
    }

    /**
     * Refreshes the title bar, whose brand badge follows the topbar_show_brand resource value for
     * the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshTopBar()
    }

    override fun onResume() {
        val onNow = NetUtil.isOnline(this)
        if (onNow) {
            try {
                binding.webView.setNetworkAvailable(true)
            } catch (_: Exception) {
            }
            // عاد الاتصال ونحن في صفحة الانقطاع: نعود للرابط المحفوظ.
            leaveOfflinePage()
        }
        super.onResume()
        VposService.setAppForeground(this, true)
        Escalation.disarmAll(this)
        applyKiosk()
        applyKeepAwake()
        applyScreenPinning()
        resetIdleTimer()
        refreshTopBar()
        refreshStatusChip()
        reloadIfServerChanged()

        // شاشة العميل: الرابط المضبوط، أو /customer-display على الخادم.
        val cdUrl = prefs.customerDisplayUrl.ifBlank {
            baseHost().takeIf { it.isNotEmpty() }?.let { "$it/customer-display" } ?: ""
        }
        CustomerDisplay.refresh(this, cdUrl)
    }

    /**
     * Leaving the app with a PIN set marks it locked for onStart. Stopping during a restore counts
     * as a normal exit, so the strike counter is cleared.
     */
    override fun onStop() {
        super.onStop()
        VposService.setAppForeground(this, false)
        if (prefs.pinEnabled && prefs.pinCode.isNotBlank()) AppLock.locked = true
        // الخروج أثناء استعادة الجلسة لا يُحتسب محاولة فاشلة
        if (restoringSession) {
            prefs.restoreStrikes = 0
            restoringSession = false
        }
    }

    /**
     * Undoes everything onCreate registered. Pending splash and restore callbacks are removed, and
     * any open upload request is answered with null before the activity goes away.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        healthJob?.cancel()
        try {
            healthDialog?.dismiss()
        } catch (_: Exception) {
        }
        healthDialog = null
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            connCallback?.let { cm.unregisterNetworkCallback(it) }
        } catch (_: Exception) {
        }
        fleetReceiver?.let {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        CustomerDisplay.dismiss()
        resolveFileChooser(null) // لا يبقى طلب رفع معلّقاً
        super.onDestroy()
    }

    /**
     * Times are in milliseconds. Example: RESTORE_MAX_AGE_MS is 6 × 60 × 60 × 1000 = 21 600 000.
     */
    internal companion object {
        /** أقصى مدة للشاشة الترحيبية. */
        const val SPLASH_MAX_MS = 8_000L

        /** أقصى عمر لآخر رابط محفوظ كي يُستعاد (6 ساعات). */
        const val RESTORE_MAX_AGE_MS = 6 * 60 * 60 * 1000L

        /** بعد هذه المدة تُعدّ الشاشة المستعادة مستقرة. */
        const val RESTORE_STABLE_MS = 12_000L

        /** بعد هذا العدد من الاستعادات غير المستقرة تُلغى الاستعادة. */
        const val RESTORE_MAX_STRIKES = 2

        /** حالة الطابعة من Fleet تُعدّ قديمة بعد هذه المدة. */
        const val PRINTER_STATE_STALE_MS = 90_000L

        /** ألوان شريحة الحالة. */
        const val CHIP_GREEN = -13_648_015

        /**
         * Also tints the action-sheet title and icons.
         */
        const val CHIP_AMBER = -3_562_933
        const val CHIP_RED = -1_750_963

        /** عدد الأحداث المعروضة في نافذة الحالة. */
        const val HEALTH_LOG_ROWS = 5
        /**
         * Used when no invoice printer is configured and latency is not high enough for amber or
         * red.
         */
        const val CHIP_GREY = -8_615_264

        /** عتبات زمن الاستجابة: جيد حتى 400ms، بطيء فوق 1500ms. */
        const val LATENCY_GOOD_MS = 400L

        /**
         * The comparisons are strict, so exactly 400 ms still counts as good and exactly 1500 ms
         * shows amber, not red.
         */
        const val LATENCY_SLOW_MS = 1_500L
    }
}
