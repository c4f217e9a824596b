/*
 * Refreshes TV guide listings from the sources handled in refresh, reading every catalogue and
 * schedule through the injected fetch function, which takes a URL, headers and a byte cap and
 * returns a Reader. The ROKU, TUBI and PRIME paths collect parsed pages of stations and programme
 * rows and pass them to publish, which reconciles stations, cleans each requested station's rows
 * and writes the result to the store. The DIRECTV path gets a token, loads the catalogue, fetches
 * schedules in chunks and publishes on its own. Each path throws before calling store.publish when
 * stations were requested but none produced listings.
 */
package com.cyvevo.mytivimate

import com.google.gson.JsonObject
import java.io.IOException
import java.io.Reader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException

/**
 * Every request goes through fetch with its own size cap, from 1 MiB for the DIRECTV token to 64
 * MiB for the Roku file.
 */
internal class NativeGuideAdditionalClient(private val fetch:(String,Map<String,String>,Long)->Reader) {
    /**
     * One mebibyte (2^20 bytes), so 15*mib is 15,728,640 bytes.
     */
    private val mib=1_048_576L
    /**
     * Form-encodes as UTF-8, so the commas in joined id lists become %2C.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun encode(value:String):String=URLEncoder.encode(value,"UTF-8")
    /**
     * The Reader is closed by use even when NativeGuideAdditional.root throws.
     */
    @Throws(IOException::class)
    private fun json(url:String,headers:Map<String,String> = emptyMap(),max:Long=15*mib):JsonObject=fetch(url,headers,max).use(NativeGuideAdditional::root)
    /**
     * choose receives the full station map and returns ids to refresh, and ids missing from that
     * map are dropped. Any source not listed fails with IllegalStateException.
     */
    @Throws(IOException::class,InterruptedException::class,ParserConfigurationException::class,SAXException::class)
    fun refresh(source:NativeGuideSource,store:NativeGuideStore,now:Long,choose:(Map<String,NativeStation>)->Set<String>):NativeGuideClient.Result=when(source){
        // The Roku window runs from 86,400,000 ms (one day) before now to one day after.
        NativeGuideSource.DIRECTV->directv(store,now,choose); NativeGuideSource.ROKU->publish(source,store,now,choose,listOf(fetch("https://raw.githubusercontent.com/example-user/epg-data/master/Roku/all.xml.gz",emptyMap(),64*mib).use{NativeGuideAdditional.roku(it,now-86_400_000,now+86_400_000)}))
        NativeGuideSource.TUBI->tubi(store,now,choose); NativeGuideSource.PRIME->prime(store,now,choose); else->error("Unsupported source")
    }
    private fun publish(source:NativeGuideSource,store:NativeGuideStore,now:Long,choose:(Map<String,NativeStation>)->Set<String>,pages:List<NativeGuideAdditional.Page>):NativeGuideClient.Result{
        // stations whose id maps to conflicting definitions across pages are dropped
        val all=pages.flatMap{it.stations.values}.groupBy{it.id}.mapNotNull{(id,v)->v.distinct().singleOrNull()?.let{id to it}}.toMap()
        // Fails when no station survives reconciliation. Ids flagged invalid on any page are
        // excluded even if another page has them.
        require(all.isNotEmpty()); val requested=choose(all).filter(all::containsKey).toSet(); val bad=pages.flatMap{it.invalid}.toSet()
        // Rows for one id are concatenated across pages before cleaning. A station with no rows,
        // or whose cleaning throws, is left out instead of aborting the refresh.
        val map=requested.filterNot{it in bad}.mapNotNull{id->if(pages.any{id in it.rows})runCatching{id to NativeGuidePolicy.clean(pages.flatMap{p->p.rows[id].orEmpty()},all.getValue(id))}.getOrNull()else null}.toMap()
        if(requested.isNotEmpty()&&map.isEmpty())throw IllegalArgumentException("Source unavailable; saved listings retained")
        // With 5 requested and 3 cleaned, the result is (5, 3, 2).
        store.publish(source,all,map,now); return NativeGuideClient.Result(requested.size,map.size,requested.size-map.size) }

    @Throws(IOException::class,InterruptedException::class)
    private fun directv(store:NativeGuideStore,now:Long,choose:(Map<String,NativeStation>)->Set<String>):NativeGuideClient.Result{
        val headers=mapOf("Origin" to "https://www.directv.com","Referer" to "https://www.directv.com/")
        val token=NativeGuideJson.str(json("https://api.cld.dtvce.com/authn-tokengo/v3/v2/tokens?client_id=YOUR_DIRECTV_CLIENT_ID",headers+(":method" to "POST"),mib),"access_token")
        // The token must be non-blank and at most 16,384 characters before it goes into a header.
        require(token.isNotBlank()&&token.length<=16_384)
        val authHeaders=headers+("Authorization" to "Bearer $token"); val catalogue=fetch("https://api.cld.dtvce.com/discovery/metadata/channel/v5/service/allchannels?sort=OrdCh%3DASC",authHeaders,20*mib).use(NativeGuideAdditional::directvCatalogue)
        // Sorting fixes the chunk membership. The snapshot supplies the last-fetch times used
        // below.
        var targets=choose(catalogue).filter(catalogue::containsKey).sorted(); val existing=store.snapshot(NativeGuideSource.DIRECTV)
        // over budget: skip recently fetched channels and refresh the oldest first
        if(targets.size>600){val stale=NativeGuideSource.DIRECTV.refreshMs; targets=targets.filterNot{v->(now-(existing.fetched[v]?:0L)).let{0L<=it&&it<stale}}.sortedBy{existing.fetched[it]?:0L}}
        // With 700 targets and 50 fetched within refreshMs, 650 remain, never-fetched ids first.
        // 600 are scheduled and 50 are reported as deferred. At 600 or fewer targets nothing is
        // filtered.
        val scheduleTargets=targets.take(600); val out=LinkedHashMap<String,List<Programme>>(); var fatal=false
        // four consecutive six-hour windows per chunk; an auth or rate-limit failure stops the remaining chunks
        scheduleTargets.chunked(15).asSequence().takeWhile{!fatal}.forEach{chunk->val pages=ArrayList<Map<String,List<Programme>>>()
            // start is now plus index times 21,600,000 ms (six hours), so the four windows span 24
            // hours.
            for(index in 0 until 4){if(Thread.currentThread().isInterrupted)throw InterruptedException(); val start=now+index*21_600_000L
            val url="https://api.cld.dtvce.com/discovery/edge/schedule/v1/service/schedule?startTime=$start&endTime=${start+21_600_000L}&channelIds=${encode(chunk.joinToString(","))}&include4K=false&is4Kcompatible=false&includeTVOD=true"
            // Any failure abandons the chunk's remaining windows. Only 401, 403 and 429 also stop
            // later chunks.
            try{pages.add(fetch(url,authHeaders,20*mib).use{NativeGuideAdditional.directvSchedule(it,catalogue,chunk.toSet())})}catch(e:Exception){if(e is NativeGuideClient.HttpFailure&&e.status in setOf(401,403,429))fatal=true; break}}
        // A station is kept only if all four windows succeeded and each contains it.
        if(pages.size==4)chunk.forEach{id->if(pages.all{id in it})runCatching{out[id]=NativeGuidePolicy.clean(pages.flatMap{p->p.getValue(id)},catalogue.getValue(id))}}}
        if(scheduleTargets.isNotEmpty()&&out.isEmpty())throw IllegalArgumentException("DIRECTV unavailable; saved listings retained")
        // The fields are scheduled, published, failed and deferred, where deferred is the count
        // over the 600 cap.
        store.publish(NativeGuideSource.DIRECTV,catalogue,out,now); return NativeGuideClient.Result(scheduleTargets.size,out.size,scheduleTargets.size-out.size,targets.size-scheduleTargets.size)
    }

    @Throws(IOException::class,InterruptedException::class)
    private fun prime(store:NativeGuideStore,now:Long,choose:(Map<String,NativeStation>)->Set<String>):NativeGuideClient.Result{
        val first=fetch("https://www.amazon.com/gp/video/livetv",emptyMap(),12*mib).use(NativeGuideAdditional::primeContainer)
        // When the first page gives no start index, the count of its entities is used.
        val pages=mutableListOf(NativeGuideAdditional.primePage(first)); var token=NativeGuideJson.str(first,"paginationServiceToken"); val target=NativeGuideJson.str(first,"paginationTargetId"); var index=NativeGuideJson.str(first,"paginationStartIndex").toIntOrNull()?:NativeGuideJson.arr(first,"entities").size()
        require(token.length<=32_000&&target.length<=1_000)
        val params=linkedMapOf("pageType" to "home","pageId" to "live","collectionType" to "Container","actionScheme" to "default","payloadScheme" to "default","decorationScheme" to "web-decoration-asin-v4","featureScheme" to "web-features-v6","widgetScheme" to "web-explore-v33","variant" to "desktopWindows","journeyIngressContext" to "28|CgVQcmltZQoLZnJlZXdpdGhhZHM=","pageSize" to "100")
        val dynamic=listOf("integration","CLIENT_DECORATION_ENABLE_DAAPI","ENABLE_DRAPER_CONTENT","HorizontalPagination","CleanSlate","EpgContainerPagination","ENABLE_GPCI","SupportsImageTextLinkTextInStandardHero","Remaster","SupportsChannelWidget","PromotionalBannerSupported","HERO_IMAGE_OPTIONAL","RemoveFromContinueWatching","ENABLE_CSIR","SearchChannelBundles","LinearStationsInHero","LinearStationInAllCarousels","SupportChannelItemDecoration","TvodMovieBundles")
        // follow pagination for at most 15 requests until the service reports no more items
        var complete=token.isBlank(); repeat(15){if(complete)return@repeat; if(Thread.currentThread().isInterrupted)throw InterruptedException()
            // Fixed parameters and pagination fields are encoded pairwise, and dynamicFeatures is
            // repeated once per entry.
            val query=(params+mapOf("paginationTargetId" to target,"serviceToken" to token,"startIndex" to index.toString())).map{(k,v)->"${encode(k)}=${encode(v)}"}+dynamic.map{"dynamicFeatures=${encode(it)}"}
            val response=json("https://www.amazon.com/gp/video/api/paginateCollection?${query.joinToString("&")}",mapOf("Referer" to "https://www.amazon.com/gp/video/livetv","X-Requested-With" to "XMLHttpRequest"))
            // The page is added before the check, so the final page is kept.
            pages+=NativeGuideAdditional.primePage(response); if(NativeGuideJson.bool(response,"hasMoreItems")==false){complete=true; return@repeat}
            // A missing hasMoreItems or an empty page fails here.
            require(NativeGuideJson.arr(response,"entities").size()>0&&NativeGuideJson.bool(response,"hasMoreItems")==true){"Incomplete Prime catalogue"}
            // Prefers pagination.serviceToken, then pagination.token, and otherwise reuses the
            // current token.
            val nextToken=NativeGuideJson.str(NativeGuideJson.obj(response,"pagination"),"serviceToken").ifBlank{NativeGuideJson.str(NativeGuideJson.obj(response,"pagination"),"token")}.ifBlank{token}
            require(nextToken.length<=32_000); token=nextToken
            // Takes the reported startIndex only if it moves forward. Index 100 with a reported
            // "100" and 40 entities gives 140.
            index=NativeGuideJson.str(response,"startIndex").toIntOrNull()?.takeIf{it>index}?:index+NativeGuideJson.arr(response,"entities").size()}
        // Fifteen requests without hasMoreItems false fail the refresh.
        require(complete){"Prime catalogue exceeded request budget"}
        return publish(NativeGuideSource.PRIME,store,now,choose,pages)
    }

    @Throws(IOException::class,InterruptedException::class)
    private fun tubi(store:NativeGuideStore,now:Long,choose:(Map<String,NativeStation>)->Set<String>):NativeGuideClient.Result{
        val ids=fetch("https://tubitv.com/live",emptyMap(),20*mib).use(NativeGuideAdditional::tubiIds)
        // Ids are requested in sorted batches of 150, and each response is parsed against only its
        // batch.
        val pages=ids.sorted().chunked(150).map{batch->if(Thread.currentThread().isInterrupted)throw InterruptedException();fetch("https://tubitv.com/oz/epg/programming?content_id=${encode(batch.joinToString(","))}",emptyMap(),30*mib).use{NativeGuideAdditional.tubiSchedule(it,batch.toSet())}}
        // The parsed station ids must equal the id set exactly, so any missing or extra station
        // fails the refresh.
        require(pages.flatMap{it.stations.keys}.toSet()==ids){"Incomplete Tubi catalogue"}
        return publish(NativeGuideSource.TUBI,store,now,choose,pages)
    }
}
