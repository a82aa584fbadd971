/*
 * Acts as the sticker app's main screen. It sets up the tabbed pager, banner and interstitial ads,
 * a push topic subscription and the flow that downloads sticker packs or adds them to WhatsApp. A
 * row's button calls baixar with a JSON tag. A pack already stored goes straight to
 * addStickerPackToWhatsApp; otherwise its zip is fetched by OkHttp and handed to a
 * DownloadCallback that receives this activity, which also offers unzip, saveStickerPack,
 * insertStickerPackInContentProvider and runOnUI. The pack fields and clicou/clickedRow set in
 * baixar stay on the activity, so onResume can later refresh that row and decide whether to show
 * the rating prompt.
 */
package com.midatec.whatsappstickers

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.belbenor.backgroundchanger.utils.Constant
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.stepstone.apprating.AppRatingDialog
import com.stepstone.apprating.listener.RatingDialogListener
import com.midatec.whatsappstickers.activities.ExploreFragment
import com.midatec.whatsappstickers.activities.MyStickersFragment
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.identities.StickerPacksContainer
import com.midatec.whatsappstickers.utils.FileUtils
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.AddStickerPackActivity
import com.midatec.whatsappstickers.whatsapp_api.StickerContentProvider
import com.midatec.whatsappstickers.whatsapp_api.StickerPack
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck

import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.util.Arrays
import java.util.Locale
import java.util.Random

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the listener for the rating dialog it shows, so the three button callbacks below land
 * here.
 */
class MainActivity : AddStickerPackActivity(), RatingDialogListener {
    /**
     * Countdown of resumes left before the rating prompt shows again; 100 is set once the user has
     * accepted or declined.
     */
    var contagem = 0
    private var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager? = null
    var adp: ViewPagerAdapter? = null
    private var myStickersFragment: MyStickersFragment? = null
    private var exploreFragment: ExploreFragment? = null
    private var mAdView: AdView? = null
    var aaa = 0
    /**
     * Context captured for the search listener's toast, where this would refer to the anonymous
     * listener.
     */
    var cn: Context = this
    val photoThumbnails = HashMap<Int, Bitmap>()
    var referencia = ""
    /**
     * identifier through pack_publisher hold the pack last clicked in baixar; onResume reads
     * identifier to check it against WhatsApp.
     */
    var identifier: String = ""
    var resource_zip: String = ""
    var pack_name: String = ""
    var pack_publisher: String = ""
    internal var uries: List<Uri> = ArrayList()
    private var clicou = false
    private var clickedRow: View? = null
    var pmrv = 0
    var total_erros: Int = 0
    internal lateinit var progress: ProgressDialog
    internal lateinit var progress2: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // mkdirs creates the stickers folder and any missing parents, and simply returns false
        // when it already exists.
        val stdir = File(Constants.STICKERS_DIRECTORY_PATH)
        stdir.mkdirs()

        setContentView(R.layout.activity_fixed_tabs)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.title = this.resources.getString(R.string.app_name)
        // Full-screen and banner ads
        loadFullScreenAds()

        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView!!.loadAd(adRequest)
        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.viewpager)

        // The shared container is filled with the packs already stored on the device before the
        // pager and its fragments are set up.
        StickerPacksManager.stickerPacksContainer = StickerPacksContainer("", "", StickerPacksManager.getStickerPacks(this))


        setupViewPager(viewPager!!)
        tabLayout!!.setupWithViewPager(viewPager)

        var brand = ""
        if(isMiUi()){
            brand = "xiaomi"
        }
        var refreshedToken =""

        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }

                val token = task.result?.token
                refreshedToken = token!!

            })

        // Subscribes this install to the "usuarios" topic, so messages sent to that topic reach
        // the device.
        FirebaseMessaging.getInstance().subscribeToTopic("usuarios").addOnCompleteListener { }


        // Only on Android 10 and later, and only while overlay permission is missing, the user is
        // sent to the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)){
            requestPermission()
        }



        var hits = 0

        // Runs chance(10) a hundred times and logs the count of hits, which should land near 10.
        for(trial in 0..99) {
            val hit = chance(10)
            if(hit){hits +=1}
        }

        Log.e("Resposta",hits.toString())

    }

    /**
     * Draws from 1 to 100/porcentagem and succeeds only on 1; for 10 that is nextInt(10)+1, a
     * 1-in-10 chance. Integer division rounds the odds: 30 gives 100/30 = 3, so 1 in 3. Zero
     * throws ArithmeticException.
     */
    internal fun chance(porcentagem: Int): Boolean{
        val GeradorRandomico = Random()
        val sorte = GeradorRandomico.nextInt(100/porcentagem - 1 + 1) +1
        if (sorte == 1){return  true
        }else{return  false}
    }

    fun isMiUi(): Boolean {
        // The property is set only on devices whose system defines it; getprop prints an empty
        // line for an unset one.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))
    }

    /**
     * Runs the getprop shell command and returns the first line of its output; an IOException from
     * starting or reading the process yields "".
     */
    fun getSystemProperty(propName: String): String? {
        val line: String
        var input: BufferedReader? = null
        try {
            val p = Runtime.getRuntime().exec("getprop $propName")
            input = BufferedReader(InputStreamReader(p.inputStream), 1024)
            line = input.readLine()
            input.close()
        } catch (ex: IOException) {
            return ""
        } finally {
            if (input != null) {
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return line
    }


    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Opens the overlay-permission settings page for this package; the result comes back
            // to onActivityResult under request code 789.
            val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivityForResult(myIntent, 789)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 789 matches the request code passed by requestPermission.
        if (requestCode == 789) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                }
            }
        }
    }

    private fun showDialog() {
        // Builds a non-cancelable rating dialog, so it closes only through one of its three
        // buttons. The five note descriptions label stars 1 to 5, and the default is 5 stars.
        AppRatingDialog.Builder()
            .setPositiveButtonText(resources.getString(R.string.submit))
            .setNegativeButtonText(resources.getString(R.string.cancel))
            .setNeutralButtonText(resources.getString(R.string.later))
            .setNoteDescriptions(Arrays.asList(resources.getString(R.string.vb), resources.getString(R.string.ng), resources.getString(R.string.qo),
                resources.getString(R.string.verygood), resources.getString(R.string.excellent)))
            .setDefaultRating(5)
            .setTitle(resources.getString(R.string.rate_title))
            .setDescription(resources.getString(R.string.rate_description))
            .setCommentInputEnabled(true)
            .setDefaultComment(resources.getString(R.string.rate_default_comment))
            .setStarColor(R.color.starColor)
            .setNoteDescriptionTextColor(R.color.noteDescriptionTextColor)
            .setTitleTextColor(R.color.titleTextColor)
            .setDescriptionTextColor(R.color.contentTextColor)
            .setHint(resources.getString(R.string.rate_hint))
            .setHintTextColor(R.color.hintTextColor)
            .setCommentTextColor(R.color.commentTextColor)
            .setCommentBackgroundColor(R.color.commentBackgroundColor)
            .setWindowAnimation(R.style.MyDialogFadeAnimation)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .create(this)
            .show()

    }


    /**
     * Writes to the app's private files directory and replaces any earlier content; an IOException
     * is dropped without notice.
     */
    fun writeStringAsFile(fileContents: String, fileName: String) {
        try {
            val out = File(filesDir, fileName)
            val writer = FileWriter(out)
            writer.write(fileContents)
            writer.close()
        } catch (ex: IOException) {
        }

    }


    /**
     * A missing file throws FileNotFoundException, an IOException, so a file never written reads
     * as "".
     */
    fun readFileAsString(fileName: String): String {
        try {
            val out = File(filesDir, fileName)
            return out.readText()
        } catch (ex: IOException) {
        }

        return ""
    }


    /**
     * The "salvo" marker in esya.txt stops onResume from ever offering the rating prompt again.
     */
    fun nexibir() {

        writeStringAsFile("salvo", "esya.txt")
    }

    override fun onNegativeButtonClicked() {
        nexibir()
        contagem = 100
    }

    override fun onNeutralButtonClicked() {
        // Postpones the prompt: onResume counts 3, 2, 1 down to 0 and shows it again on the fourth
        // resume after that.
        contagem = 3
    }

    override fun onPositiveButtonClicked(rate: Int, comment: String) {
        nexibir()
        contagem = 100
        try {

            // Tries the Play Store app first; if no activity handles market: links, the same page
            // opens in a browser.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.stickerapp"))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.stickerapp")))
        }

    }

    /**
     * The tabs depend on the device language. For a language code containing "pt" they are
     * Stickers, Top Memes and criadas; otherwise Stickers, criadas and a blank fragment titled
     * em_breve.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager, false)
        adapter.addFrag(OneFragment(), this.resources.getString(R.string.stickers))
        val locale = Locale.getDefault()

        val current = locale.language

        if (current.contains("pt")) {
            adapter.addFrag(FragmentMemes(), "Top Memes")
        }

        adapter.addFrag(MyStickersFragment(), this.resources.getString(R.string.criadas))
        if (!current.contains("pt")) {
            adapter.addFrag(Fragment(), this.resources.getString(R.string.em_breve))
        }

        viewPager.adapter = adapter

    }



    override fun onResume() {
        super.onResume()

        if (pmrv == 1) {
            pmrv = 0
        }




        // clicou and clickedRow are set in baixar. On return from WhatsApp this refreshes the clicked
        // row from the whitelist check for the last identifier.
        if (clicou) {
            var lbaixar = clickedRow!!.findViewById<LinearLayout>(R.id.lbaixar)
            var ladicionado = clickedRow!!.findViewById<LinearLayout>(R.id.ladicionado)
            if (WhitelistCheck.isWhitelisted(this, identifier)) {
                lbaixar.visibility = View.GONE
                ladicionado.visibility = View.VISIBLE
            } else {
                lbaixar.visibility = View.VISIBLE
                ladicionado.visibility = View.GONE
                var tbaixar = clickedRow!!.findViewById<TextView>(R.id.tbaixar)
                tbaixar.setText(this.resources.getString(R.string.adicionar))
            }

            val texto = readFileAsString("esya.txt")

            if (!texto.contains("salvo")) {

                if (contagem <= 0) {
                    showDialog()
                    contagem = 1
                } else {
                    contagem--
                }
            }
        }
        Log.i("Txxx", "txxx")
    }



    override
    fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Cria o menu ao iniciar a activity

        getMenuInflater().inflate(R.menu.search_menu, menu);
        // The search item's action view is expected to be the AppCompat SearchView, so the cast
        // succeeds.
        val item = menu.findItem(R.id.search_sticker)

        (item.actionView as SearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener, View.OnFocusChangeListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves the submit to the SearchView's default handling.
                return false
            }

            // Every keystroke shows a toast with the current query, and returning true marks the
            // change as handled.
            override fun onQueryTextChange(newText: String?): Boolean {

                    Toast.makeText(cn, "Our word : $newText", Toast.LENGTH_SHORT).show()

                return true
            }

            override fun onFocusChange(
                v: View?,
                hasFocus: Boolean
            ) {
            }
        })
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * getString throws JSONException when a key is missing from the tag. converter is read with
     * isNull, so a missing or null value falls back to "sim".
     */
    @Throws(JSONException::class)
    fun baixar(v: View) {
        total_erros = 0
        // clickedRow becomes the clicked view's grandparent, the row whose lbaixar, ladicionado and
        // tbaixar views onResume updates.
        clickedRow = v.parent as View?
        clickedRow = clickedRow?.parent as View
        clicou = true
        // Each click starts a fresh list of sticker URIs for the pack about to be built.
        uries = ArrayList()
        val tag = v.tag as JSONObject

        identifier = tag.getString("identifier")
        referencia = tag.getString("referencia")
        resource_zip = tag.getString("zip")
        pack_name = tag.getString("name")
        pack_publisher = tag.getString("publisher")
        if (!tag.isNull("converter")) {
            converter = tag.getString("converter")
        } else {
            converter = "sim"
        }

        val current = StickerPacksManager.getStickerPacks(this)
        // embora stays true only when no stored pack has this identifier, which picks download
        // over a direct add.
        var embora = true
        for(i in current.indices){
            if(current[i].identifier == identifier){
                embora = false
            }
        }
        if(embora){
            // Only a pack that is not stored is downloaded, into a folder that starts empty.
            FileUtils.deleteFolder(Constants.STICKERS_DIRECTORY_PATH + identifier)
            try {
                // Posted to the main looper, so the dialog shows after baixar returns, while the
                // download enqueued below has already started.
                runOnUI(Runnable {
                    //Create and show a progress dialog with a message.
                    progress = ProgressDialog(this@MainActivity)
                    progress.setMessage(this@MainActivity.resources.getString(R.string.baixando_pacote))
                    progress.setCancelable(false)
                    progress.show()
                })

                downloadFileAsync(referencia + resource_zip)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }else{

            addStickerPackToWhatsApp(identifier, pack_name)
        }

    }


    //zip download functionality

    @Throws(Exception::class)
    fun downloadFileAsync(downloadUrl: String) {
        // enqueue returns at once; OkHttp runs the call on its own thread and reports to a
        // DownloadCallback given this activity and the URL.
        val client = OkHttpClient()
        val request = Request.Builder().url(downloadUrl).build()
        client.newCall(request).enqueue(DownloadCallback(this, downloadUrl))    //async call
    }

    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDirectory: File) {
        Baixar().unzip(zipFile,targetDirectory)
    }
    fun saveStickerPack(uries: List<Uri>, name: String, author: String) {


        // SaveStickerPackTask runs on a new thread so the work stays off the main thread.
        Thread(SaveStickerPackTask(this, name, author, uries)).start()


    }

    /**
     * Stores the pack as a JSON string under the "stickerPack" key and inserts it through the
     * content resolver at the provider's authority URI.
     */
    fun insertStickerPackInContentProvider(stickerPack: StickerPack) {
        val contentValues = ContentValues()
        contentValues.put(
            "stickerPack",
            Gson().toJson(stickerPack)
        )

        this.contentResolver.insert(StickerContentProvider.AUTHORITY_URI, contentValues)
    }

    /**
     * Bound to the main looper, so runOnUI can move UI work there from any thread, such as
     * OkHttp's callback thread.
     */
    var UIHandler: Handler = Handler(Looper.getMainLooper())

    fun runOnUI(runnable: Runnable) {
        UIHandler.post(runnable)
    }

    /**
     * Static slots shared with other classes. Reading converter before the first baixar call
     * throws UninitializedPropertyAccessException, because lateinit is not set yet.
     */
    companion object {

        lateinit var interstitialAd: InterstitialAd
        lateinit var converter: String


    }
    /**
     * Creates the interstitial with the configured unit id and starts loading it; it is stored
     * statically so it can be shown outside this activity.
     */
    internal fun loadFullScreenAds() {
        interstitialAd = InterstitialAd(this@MainActivity)
        interstitialAd.setAdUnitId(Constant.ADS_ADMOB_FULLSCREEN_ID)
        interstitialAd.loadAd(AdRequest.Builder().build())
    }


}
