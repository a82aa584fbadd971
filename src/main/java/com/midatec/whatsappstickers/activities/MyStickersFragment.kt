/*
 * Lists the packs held in StickerPacksManager's in-memory container, not those in the JSON file.
 * Each row reuses the item_photo layout with its lbaixar and ladicionado labels hidden. The tray
 * image is decoded from disk when the row is bound.
 */
package com.midatec.whatsappstickers.activities

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.easycodes.isticker.R
import com.midatec.whatsappstickers.constants.Constants
import com.midatec.whatsappstickers.utils.StickerPacksManager

/**
 * The Criadas tab: the stored packs, each with its name, publisher and tray icon.
 */
class MyStickersFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_one, container, false)
        // The loading indicator is hidden at once, because the data is already in memory.
        v.findViewById<View>(R.id.loading).visibility = View.GONE
        val recyclerView = v.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Read once, when the adapter is made. saveStickerPack swaps in a new container, so
            // later saves appear only after this view is rebuilt.
            val packs = StickerPacksManager.stickerPacksContainer.stickerPacks

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val row = LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
                row.findViewById<View>(R.id.lbaixar).visibility = View.GONE
                row.findViewById<View>(R.id.ladicionado).visibility = View.GONE
                return object : RecyclerView.ViewHolder(row) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val pack = packs[position]
                holder.itemView.findViewById<TextView>(R.id.textView).text = pack.name
                holder.itemView.findViewById<TextView>(R.id.textView2).text = pack.publisher
                // For example, identifier "p" and tray "tray.png" give
                // .../stickers_asset/p/tray.png.
                val tray = Constants.STICKERS_DIRECTORY_PATH + pack.identifier + "/" + pack.trayImageFile
                // Decoded on the main thread at every bind; a missing file gives null and leaves
                // the image empty.
                holder.itemView.findViewById<ImageView>(R.id.imageView).setImageBitmap(BitmapFactory.decodeFile(tray))
            }

            override fun getItemCount(): Int = packs.size
        }
        return v
    }
}
