package com.cyvevo.mytivimate.youtube

/** Builds the IFrame player page whose state Android polls through `window.gf`. */
object YouTubePlayerPage {
    /**
     * The page keeps a snapshot of player state in gf every 500 ms. Android reads it once a second
     * and calls gfCommand to control playback.
     */
    fun html(id: String, start: Long, origin: String, restricted: Boolean = false): String {
        // The id and origin are pasted into script string literals, so malformed values throw
        // IllegalArgumentException here instead.
        require(YouTubeLink.validVideo(id))
        require(Regex("https://[a-zA-Z0-9.]+").matches(origin))
        // state stays -1 until the player reports. For restricted pages, the guard stops playback
        // and sets gf.restricted once the player moves to any other video id. The Kotlin side then
        // closes the player.
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1"><meta name="referrer" content="strict-origin-when-cross-origin"><style>html,body,#player{margin:0;width:100%;height:100%;background:#080d17;overflow:hidden}</style></head><body><div id="player"></div><script>
        var gf={ready:false,time:0,duration:0,state:-1,error:0},player;
        function guard(){if(!$restricted||!player||!player.getVideoData)return false;var current=player.getVideoData().video_id;if(current&&current!=='$id'){gf.restricted=true;player.stopVideo();return true}return false}
        function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',host:'https://www.youtube-nocookie.com',videoId:'$id',playerVars:{autoplay:1,playsinline:1,rel:0,disablekb:${if (restricted) 1 else 0},controls:${if (restricted) 0 else 1},start:${start.coerceAtLeast(0L)},origin:'$origin'},events:{onReady:function(){gf.ready=true;player.playVideo()},onStateChange:function(e){if(!guard())gf.state=e.data},onError:function(e){gf.error=e.data},onAutoplayBlocked:function(){gf.blocked=true}}})}
        function gfCommand(command,value){if(!player||!gf.ready)return;if(command==='toggle'){if(player.getPlayerState()===1)player.pauseVideo();else player.playVideo()}if(command==='pause')player.pauseVideo();if(command==='play')player.playVideo();if(command==='seek')player.seekTo(Math.max(0,Math.min(player.getDuration(),player.getCurrentTime()+value)),true)}
        setInterval(function(){if(player&&gf.ready&&!guard()){gf.videoId=player.getVideoData().video_id;gf.time=player.getCurrentTime()||0;gf.duration=player.getDuration()||0;gf.state=player.getPlayerState()}},500);
        var script=document.createElement('script');script.src='https://www.youtube.com/iframe_api';document.head.appendChild(script);
        </script></body></html>"""
    }
}
