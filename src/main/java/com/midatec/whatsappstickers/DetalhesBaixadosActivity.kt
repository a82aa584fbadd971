/*
 * Opens a pack from the JSON string passed in the intent and shows its stickers as a four-column
 * grid of square images loaded by Picasso. The anonymous adapter captures the parsed pack and its
 * stickers array, and reads them again on every bind.
 */
package com.midatec.whatsappstickers

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import org.json.JSONObject

/**
 * Shows one catalog pack, given as JSON under "conteudo": its name, publisher and stickers.
 */
class DetalhesBaixadosActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalhes)
        // A missing "conteudo" extra throws here, and malformed JSON or a missing key throws in
        // the next lines, before any view is filled.
        val pack = JSONObject(intent.getStringExtra("conteudo")!!)
        val stickers = pack.getJSONArray("stickers")
        findViewById<TextView>(R.id.textView).text = pack.getString("name")
        findViewById<TextView>(R.id.textView2).text = pack.getString("publisher")
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Each cell's side is a quarter of the screen width, so a 1080 px screen gives 270
                // px squares, matching the four grid columns.
                val size = parent.resources.displayMetrics.widthPixels / 4
                return object : RecyclerView.ViewHolder(ImageView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(size, size) }) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Each address is the "referencia" value followed directly by the sticker's entry,
                // with no separator added between them.
                Picasso.get().load(pack.getString("referencia") + stickers.getString(position)).into(holder.itemView as ImageView)
            }

            override fun getItemCount(): Int = stickers.length()
        }
    }
}
