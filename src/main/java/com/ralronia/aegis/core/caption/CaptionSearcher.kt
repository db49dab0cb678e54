/*
 * Searches a caption's subtitle file for cues containing a text query, away from the main thread.
 * search passes the caption's url to a new thread, which parses the file once, caches the parsed
 * data by url and filters its cues. Both results and load errors reach the listener by posting to
 * the main looper.
 */
package com.ralronia.aegis.core.caption

import android.os.Handler
import android.os.Looper
import com.ralronia.aegis.core.subtitle.SubtitleData
import com.ralronia.aegis.core.util.VdoUtils
import com.ralronia.aegis.media.Caption
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

internal class CaptionSearcher {

    private var logTag = "Caption Search"
    // Parsed subtitle files keyed by their url
    private val cache = ConcurrentHashMap<String,SubtitleData>()


    fun search(caption: Caption?, query:String?, listener: SubtitleSearchListener) {
        // A null caption is reported at once on the calling thread, while a caption with a null
        // url gets no callback at all.
        val caption = caption ?: return listener.onError(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED)
        caption.url?.let {
            startSearch(it, query, listener)
        }

    }

    private fun startSearch(url: String, query:String?, listener: SubtitleSearchListener) {
        // Each search starts its own thread, and nothing limits how many run at once.
        Thread{
            doSearch(url,query, listener)
        }.start()

    }

    private fun doSearch(url: String, query: String?, listener: SubtitleSearchListener) {

        val allCaptions = ArrayList<SubtitleCue>()

        if (!cache.containsKey(url)){

            var subtitleData:SubtitleData

            try {

                val subtitleParser = SubtitleParser()

                // A url without an http(s) scheme is treated as a local file path
                val urlStream = if (!(url.contains("https://") ||  url.contains("http://")))
                    URL("file://$url").openStream()
                else
                    URL(url).openStream()

                subtitleData = urlStream.use {
                    return@use subtitleParser.parse(it)
                }

            }catch (e: Exception){

                VdoUtils.logInfo(logTag,"Subtitle parser failed with msg:${e.message}")
                Handler(Looper.getMainLooper()).post {
                    notifyError(e,listener)
                }
                // Returning here means no result is posted after an error.
                return
            }
            allCaptions.addAll(subtitleData.getCues())
            // Only successful parses are cached, so a failed url is loaded again on the next
            // search.
            cache[url] = subtitleData
        }else{
            cache[url]?.let {
                allCaptions.addAll(it.getCues())
            }
        }

        val filteredCaptions = ArrayList<SubtitleCue>()

        for  (caption in allCaptions) {
            val text = caption.text?:continue
            // A null query reaches continue for every cue and gives an empty result; otherwise
            // "hello" matches "Say HELLO" because case is ignored.
            if (text.contains(query?:continue, true))
                filteredCaptions.add(caption)
        }

        Handler(Looper.getMainLooper()).post {
            notifyResult(listener, filteredCaptions)
        }
    }

    private fun notifyError(e: Exception?,  listener: SubtitleSearchListener) {
        // Exceptions other than these two, including parser failures, all map to the parse error.
        when(e) {
            is UnknownHostException -> listener.onError(SubtitleSearchListener.Error.NETWORK_ERROR)
            is MalformedURLException -> listener.onError(SubtitleSearchListener.Error.INVALID_FILE_URL)
            else -> listener.onError(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE)
        }
    }

    private fun notifyResult(listener: SubtitleSearchListener, captions: List<SubtitleCue>) {
        listener.onResult(captions)
    }

}
