/*
 * Shows a list of sticker packs fetched as a JSON array from a web service and marks which ones
 * are already present on the device. On each resume, the fragment reloads the identifiers of local
 * packs and, only while no list is cached, requests the remote list. The response is posted to the
 * main thread, where it is parsed and the adapter is refreshed. PhotoAdapter reads the shared
 * stickers array and identifiers list on every bind.
 */
package com.midatec.whatsappstickers

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.midatec.whatsappstickers.utils.StickerPacksManager
import com.midatec.whatsappstickers.whatsapp_api.WhitelistCheck
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class OneFragment : Fragment() {
    var rcv: RecyclerView? = null
    /**
     * Remote pack list; it stays null until a response parses, and while it is null the adapter
     * reports zero rows.
     */
    var stickers: JSONArray? = null
    /**
     * Identifiers of packs returned by StickerPacksManager, rebuilt on every resume so bind can
     * check which remote packs exist locally.
     */
    val identifiers = ArrayList<String>()
    /**
     * Bound to the main looper so that network callbacks can touch views.
     */
    var UIHandler = Handler(Looper.getMainLooper())
    var rltv: RelativeLayout? = null
    /**
     * Bind reads only the entry under key 1, and only for the first three previews.
     */
    val photoThumbnails = HashMap<Int, Bitmap>()

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not just the first, so packs added elsewhere show up as soon
        // as the user returns.
        val stickerPacks = StickerPacksManager.getStickerPacks(context)
        identifiers.clear()
        for (i in stickerPacks.indices) {
            val stickerPack = stickerPacks[i]
            identifiers.add(stickerPack.identifier)
        }
        // The fetch happens once per fragment instance. Later resumes reuse the cached array and
        // only hide the loading view.
        if (stickers == null) {
            val client = OkHttpClient()
            val locale = Locale.getDefault()
            // The query carries the default locale's language code, for example "pt" for a
            // Portuguese locale.
            val url = "https://stickers.example/api.php?l=" + locale.language
            client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.i("Erro", "sim")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // On a non-success status this throws before anything is posted, so the
                    // loading view stays visible and the list stays empty.
                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    // The body is read on the OkHttp worker thread. Only the finished string is
                    // handed to the UI thread.
                    val resposta = response.body()!!.string()
                    runOnUI(Runnable {
                        rltv!!.visibility = View.GONE
                        try {
                            // If the text is not a JSON array, stickers keeps its previous value,
                            // yet the loading view has already been hidden.
                            stickers = JSONArray(resposta)
                        } catch (e: Exception) {
                        }
                        rcv!!.adapter?.notifyDataSetChanged()
                    })
                }
            })
        } else {
            rltv!!.visibility = View.GONE
        }
    }

    /**
     * Posts to the main-looper handler, which lets the network callback update views created on
     * the main thread.
     */
    fun runOnUI(runnable: Runnable) {
        UIHandler.post(runnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_one, container, false)
        val rcview: RecyclerView = v.findViewById(R.id.recyclerView)
        rcview.layoutManager = LinearLayoutManager(Detalhes().cn)
        rltv = v.findViewById(R.id.loading)
        // The view is shown again each time the view is recreated. onResume then hides it, either
        // at once when data is cached or after the response arrives.
        rltv!!.visibility = View.VISIBLE
        rcv = rcview
        rcview.adapter = PhotoAdapter()
        return v
    }

    /**
     * Looks up every child view once per inflated row, so binding only sets values.
     */
    inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nome : TextView
        val criador : TextView
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val imageView2: ImageView = view.findViewById(R.id.imageView2)
        val imageView3: ImageView = view.findViewById(R.id.imageView3)
        val imageView4: ImageView = view.findViewById(R.id.imageView4)
        val imageView5: ImageView = view.findViewById(R.id.imageView5)
        val linear : LinearLayout
        val tbaixar : TextView
        val tinstalado : TextView
        val lbaixar : LinearLayout
        val ladicionado : LinearLayout

        init{
            nome = view.findViewById(R.id.textView)
            criador = view.findViewById(R.id.textView2)
            linear = view.findViewById(R.id.lna)
            tbaixar = view.findViewById(R.id.tbaixar)
            tinstalado = view.findViewById(R.id.instalado)
            lbaixar = view.findViewById(R.id.lbaixar)
            ladicionado = view.findViewById(R.id.ladicionado)
        }
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PhotoViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_photo, parent, false)
            return PhotoViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: PhotoViewHolder,
            position: Int
        ) {
            // A null array here would mean zero rows, so bind only runs once stickers has been
            // set.
            val photo = stickers?.getJSONObject(position)
            val bm : Bitmap? = photoThumbnails[1]
            holder.imageView.setImageBitmap(bm)
            holder.imageView2.setImageBitmap(bm)
            holder.imageView3.setImageBitmap(bm)
            // The tag keeps the row's pack object with its label view.
            holder.tbaixar.tag = photo
            // Both labels are reset on every bind because holders are recycled. The check below
            // then overrides the download text for packs already on the device.
            holder.tbaixar.text = resources.getString(R.string.baixar)
            holder.tinstalado.text = resources.getString(R.string.adicionado)
            holder.linear.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val b = Bundle()
                    // The whole pack object is passed as a JSON string under "conteudo" for the
                    // details activity to read.
                    b.putString("conteudo",photo.toString())
                    val intent = Intent(context!!,DetalhesBaixadosActivity::class.java)
                    intent.putExtras(b)
                    startActivity(intent)
                }

            })
            // Each branch sets both layouts, so a recycled row never keeps the other pack's state.
            if(WhitelistCheck.isWhitelisted(context!!,photo?.getString("identifier").toString())){
                holder.lbaixar.visibility = View.GONE
                holder.ladicionado.visibility = View.VISIBLE
            }else{
                holder.lbaixar.visibility = View.VISIBLE
                holder.ladicionado.visibility = View.GONE
            }
            if(identifiers.contains(photo?.getString("identifier"))){
                holder.tbaixar.text = resources.getString(R.string.adicionar)
            }
            if (bm == null) {
                // Each preview URL is the pack's "referencia" value followed by a file name from
                // "stickers". With three files, imageView through imageView3 get files 0 to 2, and
                // imageView4 and imageView5 receive null.
                val stickerFiles = photo!!.getJSONArray("stickers")
                if (stickerFiles != null && stickerFiles.length() > 0) {
                        Picasso.get()
                            .load(photo!!.getString("referencia")+stickerFiles.get(0))
                            .into(holder.imageView)
                    // A preview beyond the pack's last sticker loads nothing and is cleared.
                    Picasso.get()
                        .load(if (stickerFiles.length() > 1) photo!!.getString("referencia")+stickerFiles.get(1) else null)
                        .into(holder.imageView2)
                    Picasso.get()
                        .load(if (stickerFiles.length() > 2) photo!!.getString("referencia")+stickerFiles.get(2) else null)
                        .into(holder.imageView3)
                    Picasso.get()
                        .load(if (stickerFiles.length() > 3) photo!!.getString("referencia")+stickerFiles.get(3) else null)
                        .into(holder.imageView4)
                    Picasso.get()
                        .load(if (stickerFiles.length() > 4) photo!!.getString("referencia")+stickerFiles.get(4) else null)
                        .into(holder.imageView5)
                }
            }
            holder.nome.setText(photo?.getString("name"))
            holder.criador.setText(photo?.getString("publisher"))
        }

        override fun getItemCount(): Int {
            // Returns 0 until a response has parsed, so the list starts empty.
            return stickers?.length() ?: 0
        }


    }
}
