/*
 * Shows a scrolling list of sticker packs that are downloaded once as a JSON array from a remote
 * catalog. onCreateView attaches an empty adapter and shows a loading panel. Each onResume reloads
 * the identifiers of stored packs and, while no catalog is held, fetches it on an OkHttp
 * background thread. The response is then posted to the main thread, where it is parsed, the panel
 * is hidden and the adapter is refreshed. The adapter reads the shared stickers array for every
 * row, and tapping a row opens DetalhesBaixadosActivity with that pack's JSON.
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

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class FragmentMemes : Fragment() {
  /**
   * Stays null until a response parses, so getItemCount returns 0 and onResume keeps retrying the
   * fetch.
   */
  var stickers: JSONArray? = null
  /**
   * Identifiers of locally stored packs; a row whose identifier appears here gets the "adicionar"
   * label.
   */
  val identifiers = ArrayList<String>()
  var rcv: RecyclerView? = null
  var rltv: RelativeLayout? = null

  /**
   * OkHttp callbacks run off the main thread, so any view work they trigger is posted through this
   * handler.
   */
  var UIHandler = Handler(Looper.getMainLooper())

  /**
   * Only key 1 is read; while it has no entry, every row loads its previews through Picasso.
   */
  val photoThumbnails = HashMap<Int, Bitmap>()

  fun runOnUI(runnable: Runnable) {
    UIHandler.post(runnable)
  }

  public override fun onResume() {
    super.onResume()

    val packs = StickerPacksManager.getStickerPacks(context)
    // Cleared before refilling so repeated resumes don't pile up duplicates.
    identifiers.clear()
    for (a in packs.indices) {
      identifiers.add(packs[a].identifier)
    }

    // The catalog is fetched only while nothing has parsed yet; later resumes just hide the
    // loading panel.
    if (stickers == null) {
      val okHttpClient = OkHttpClient()
      val request = Request.Builder()
        .url("https://catalog.example/api.json")
        .build()
      okHttpClient.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          // Only logs, so the panel stays visible and stickers stays null until the next resume
          // retries.
          Log.i("Erro", "sim")
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
          // Throwing skips the UI post, leaving stickers null and the panel shown.
          if (!response.isSuccessful) throw IOException("Unexpected code $response")
          // The body is read here on the background thread, before anything is posted to the main
          // thread.
          val resposta = response.body()!!.string()

          runOnUI(Runnable {
            rltv!!.visibility = View.GONE
            try {
              // Malformed JSON is swallowed, leaving stickers null and the list empty.
              stickers = JSONArray(resposta)
            } catch (ignore: Exception) {
            }
            // Makes the adapter query getItemCount again now that stickers may be set.
            val adapter = rcv!!.adapter
            if (adapter != null) adapter.notifyDataSetChanged()
          })
        }
      })
    } else {
      rltv!!.visibility = View.GONE
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.fragment_one, container, false)
    val recyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(
      Detalhes().cn
    )
    rltv = v.findViewById(R.id.loading)
    rltv!!.visibility = View.VISIBLE
    rcv = recyclerView
    // The adapter starts with zero rows; rows appear once the fetch posts its result.
    recyclerView.adapter = PhotoAdapter()
    return v
  }

  // Adapter for the sticker pack list
  inner class PhotoAdapter : RecyclerView.Adapter<PhotoViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder { // Inflate the layout
      val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false) // Use that layout to instantiate a PhotoViewHolder
      return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
      var jsonObject: JSONObject? = null
      // Position is below stickers.length() because getItemCount reports that length.
      if (stickers != null) jsonObject = stickers!!.getJSONObject(position)

      val photoThumbnail = photoThumbnails[1]

      holder.imageView.setImageBitmap(photoThumbnail)
      holder.imageView2.setImageBitmap(photoThumbnail)
      holder.imageView3.setImageBitmap(photoThumbnail)
      holder.tbaixar.tag = jsonObject
      holder.tbaixar.text = resources.getString(R.string.baixar)
      holder.tinstalado.text = resources.getString(R.string.adicionado)
      holder.linear.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          val bundle = Bundle()
          // The object captured for this row is passed to the detail screen as JSON text under
          // "conteudo".
          bundle.putString("conteudo", jsonObject.toString())
          val i = Intent(context, DetalhesBaixadosActivity::class.java)
          i.putExtras(bundle)
          startActivity(i)
        }
      })
      // With a null object the safe call gives null and toString() turns it into the text "null".
      if (WhitelistCheck.isWhitelisted(context!!, jsonObject?.getString("identifier").toString())) {
        holder.lbaixar.visibility = View.GONE
        holder.ladicionado.visibility = View.VISIBLE
      } else {
        holder.lbaixar.visibility = View.VISIBLE
        holder.ladicionado.visibility = View.GONE
      }
      if (identifiers.contains(jsonObject?.getString("identifier"))) {
        holder.tbaixar.text = resources.getString(R.string.adicionar)
      }
      if (photoThumbnail == null) {
        // The first five entries become previews; for example, with 3 entries imageView to
        // imageView3 load and imageView4 and imageView5 are cleared.
        val array = jsonObject!!.getJSONArray("stickers")

        if (array != null) {
          if (array.length() > 0) {
            // Each preview URL is the pack's "referencia" prefix joined with a sticker entry. A
            // preview beyond the last entry loads nothing and is cleared.
            Picasso.get().load(jsonObject.getString("referencia") + array[0]).into(holder.imageView)
            Picasso.get().load(if (array.length() > 1) jsonObject.getString("referencia") + array[1] else null).into(holder.imageView2)
            Picasso.get().load(if (array.length() > 2) jsonObject.getString("referencia") + array[2] else null).into(holder.imageView3)
            Picasso.get().load(if (array.length() > 3) jsonObject.getString("referencia") + array[3] else null).into(holder.imageView4)
            Picasso.get().load(if (array.length() > 4) jsonObject.getString("referencia") + array[4] else null).into(holder.imageView5)
          }
        }
      }
      // Name and publisher come straight from the pack object; a null object leaves both texts
      // null.
      holder.nome.text = jsonObject?.getString("name")
      holder.criador.text = jsonObject?.getString("publisher")
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
      // Row count is the parsed array length, or 0 before a successful parse.
      return if (stickers == null) 0 else stickers!!.length()
    }
  }

  /**
   * Looks up each child view once per inflated row so rebinding reuses these references.
   */
  inner class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: ImageView
    val imageView2: ImageView
    val imageView3: ImageView
    val imageView4: ImageView
    val imageView5: ImageView
    val nome: TextView
    val criador: TextView
    val linear: LinearLayout
    val tbaixar: TextView
    val tinstalado: TextView
    val lbaixar: LinearLayout
    val ladicionado: LinearLayout

    init {
      imageView = view.findViewById(R.id.imageView)
      imageView2 = view.findViewById(R.id.imageView2)
      imageView3 = view.findViewById(R.id.imageView3)
      imageView4 = view.findViewById(R.id.imageView4)
      imageView5 = view.findViewById(R.id.imageView5)
      nome = view.findViewById(R.id.textView)
      criador = view.findViewById(R.id.textView2)
      linear = view.findViewById(R.id.lna)
      tbaixar = view.findViewById(R.id.tbaixar)
      tinstalado = view.findViewById(R.id.instalado)
      lbaixar = view.findViewById(R.id.lbaixar)
      ladicionado = view.findViewById(R.id.ladicionado)
    }
  }
}
