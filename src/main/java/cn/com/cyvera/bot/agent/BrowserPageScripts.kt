package cn.com.cyvera.bot.agent

import org.json.JSONArray
import org.json.JSONObject

/**
 * The scripts the browser runs in a page through evaluateJavascript; each one's value comes back as
 * JSON. The page-side names of the engine's JavaScript bridges are here too.
 */
internal object BrowserPageScripts {
    const val DOWNLOAD_BRIDGE = "OmniBrowserDownloadBridge"
    const val USERSCRIPT_BRIDGE = "OmniUserscriptBridge"
    private const val MAX_TEXT = 20000
    private const val INTERACTIVE = "a[href],button,input,select,textarea,[role=button],[role=link],[onclick],[contenteditable=true]"

    private fun q(value: String?): String = if (value == null) "null" else JSONObject.quote(value)

    private fun wrap(body: String) = "(function(){$body})()"

    /**
     * Puts the request's element in `el`: the selector's match, else (fuzzy) the first interactive element
     * whose text, label, placeholder or value holds the selector's text; or the element at the coordinates.
     */
    private fun target(request: BrowserUseRequest): String =
        "var el=null,sel=${q(request.selector?.takeIf { it.isNotBlank() })};" +
            "if(sel){try{el=document.querySelector(sel);}catch(e){}" +
            "if(!el&&${request.fuzzy}){var t=sel.toLowerCase();el=Array.prototype.find.call(document.querySelectorAll(${q(INTERACTIVE + ",label")}),function(n){" +
            "return ((n.innerText||'')+' '+(n.getAttribute('aria-label')||'')+' '+(n.getAttribute('placeholder')||'')+' '+(n.value||'')).toLowerCase().indexOf(t)>=0;})||null;}}" +
            "else if(${request.coordinateX ?: "null"}!==null){el=document.elementFromPoint(${request.coordinateX},${request.coordinateY});}" +
            "if(!el)return {ok:false,error:'未找到目标元素'};"

    fun click(request: BrowserUseRequest) = wrap(
        target(request) + "el.scrollIntoView({block:'center'});el.click();" +
            "return {ok:true,tag:el.tagName.toLowerCase(),text:(el.innerText||el.value||'').slice(0,200)};"
    )

    fun hover(request: BrowserUseRequest) = wrap(
        target(request) + "['mouseover','mouseenter','mousemove'].forEach(function(t){el.dispatchEvent(new MouseEvent(t,{bubbles:true}));});" +
            "return {ok:true,tag:el.tagName.toLowerCase()};"
    )

    /** Sets the value through the element's own setter, so frameworks see the input events. */
    fun type(request: BrowserUseRequest) = wrap(
        target(request) + "el.focus();var v=${q(request.text)};if(el.isContentEditable){el.textContent=v;}else{" +
            "var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el),'value');if(d&&d.set){d.set.call(el,v);}else{el.value=v;}}" +
            "el.dispatchEvent(new Event('input',{bubbles:true}));el.dispatchEvent(new Event('change',{bubbles:true}));" +
            "return {ok:true,tag:el.tagName.toLowerCase()};"
    )

    fun getText(request: BrowserUseRequest) = wrap(
        "var s=${q(request.selector?.takeIf { it.isNotBlank() })},n;try{n=s?document.querySelector(s):document.body;}catch(e){return {ok:false,error:String(e)};}" +
            "if(!n)return {ok:false,error:'未找到目标元素'};var t=n.innerText||'';return {ok:true,length:t.length,text:t.slice(0,$MAX_TEXT)};"
    )

    fun scroll(request: BrowserUseRequest) = wrap(
        "window.scrollBy(0,${if (request.direction == "up") -1 else 1}*${request.amount});" +
            "return {ok:true,scrollY:window.scrollY,scrollHeight:document.documentElement.scrollHeight,viewportHeight:window.innerHeight};"
    )

    val pageInfo = wrap(
        "var m=document.querySelector('meta[name=description]');return {url:location.href,title:document.title,readyState:document.readyState," +
            "scrollY:window.scrollY,scrollHeight:document.documentElement.scrollHeight,viewportWidth:window.innerWidth,viewportHeight:window.innerHeight," +
            "description:m?m.content:'',links:document.links.length,forms:document.forms.length,images:document.images.length};"
    )

    /** The script's last expression is its value (indirect eval, so it runs in the page's global scope). */
    fun executeJs(request: BrowserUseRequest) = wrap("try{return (0,eval)(${q(request.script)});}catch(e){return {ok:false,error:String(e)};}")

    fun findElements(request: BrowserUseRequest) = wrap(
        "var ks=${JSONArray(request.keywords.map { it.lowercase() })},ns,out=[];" +
            "try{ns=document.querySelectorAll(${q(request.selector?.takeIf { it.isNotBlank() } ?: INTERACTIVE)});}catch(e){return {ok:false,error:String(e)};}" +
            "for(var i=0;i<ns.length&&out.length<60;i++){var n=ns[i],b=n.getBoundingClientRect();if(!b.width&&!b.height)continue;" +
            "var t=String(n.innerText||n.value||n.getAttribute('aria-label')||n.getAttribute('placeholder')||'').trim().slice(0,120);" +
            "if(ks.length&&!ks.some(function(k){return t.toLowerCase().indexOf(k)>=0;}))continue;" +
            "out.push({index:i,tag:n.tagName.toLowerCase(),text:t,id:n.id||null,href:n.getAttribute('href'),x:Math.round(b.left+b.width/2),y:Math.round(b.top+b.height/2)});}" +
            "return {ok:true,count:out.length,elements:out};"
    )

    val readable = wrap(
        "var r=document.querySelector('article,main,[role=main]')||document.body;" +
            "var hs=Array.prototype.map.call(r.querySelectorAll('h1,h2,h3'),function(h){return h.innerText.trim();}).filter(Boolean).slice(0,50);" +
            "var t=(r.innerText||'').replace(/\\n{3,}/g,'\\n\\n');return {ok:true,title:document.title,headings:hs,length:t.length,text:t.slice(0,$MAX_TEXT)};"
    )

    fun backbone(request: BrowserUseRequest) = wrap(
        "function w(n,d){var o={tag:n.tagName.toLowerCase()};if(n.id)o.id=n.id;" +
            "if(typeof n.className==='string'&&n.className.trim())o['class']=n.className.trim().split(/\\s+/).slice(0,3).join(' ');" +
            "if(d<${request.maxDepth}&&n.children.length){o.children=Array.prototype.slice.call(n.children,0,30).map(function(c){return w(c,d+1);});}" +
            "else{var t=(n.innerText||'').trim();if(t)o.text=t.slice(0,80);}return o;}return w(document.body,1);"
    )

    /** One step of scroll_and_collect: the items' texts now, then a scroll by the amount. */
    fun collectAndScroll(request: BrowserUseRequest) = wrap(
        "var ns=document.querySelectorAll(${q(request.itemSelector?.takeIf { it.isNotBlank() } ?: "article,li,[role=listitem]")});" +
            "var items=Array.prototype.map.call(ns,function(n){return (n.innerText||'').trim();}).filter(Boolean);window.scrollBy(0,${request.amount});" +
            "return {items:items,atBottom:window.innerHeight+window.scrollY>=document.documentElement.scrollHeight-2};"
    )

    /** Enter in a form's field submits the form. */
    fun pressKey(request: BrowserUseRequest) = wrap(
        "var t=document.activeElement||document.body,k=${q(request.key)};" +
            "['keydown','keypress','keyup'].forEach(function(e){t.dispatchEvent(new KeyboardEvent(e,{key:k,bubbles:true}));});" +
            "if(k==='Enter'&&t.form){t.form.requestSubmit?t.form.requestSubmit():t.form.submit();}return {ok:true,tag:t.tagName.toLowerCase()};"
    )

    fun selectorPresent(selector: String) = wrap("try{return !!document.querySelector(${q(selector)});}catch(e){return false;}")

    /** The kind of human check or block the page shows, or "" when none. */
    val riskChallenge = wrap(
        "if(document.querySelector('iframe[src*=recaptcha],iframe[src*=hcaptcha],.g-recaptcha,.h-captcha,.cf-turnstile,#challenge-form,#cf-challenge-running'))return 'captcha';" +
            "var t=(document.title+' '+(document.body?document.body.innerText.slice(0,3000):'')).toLowerCase();" +
            "if(/just a moment|checking your browser|verify you are human|人机验证|安全验证|访问验证|滑动验证/.test(t))return 'verification';" +
            "if(/access denied|too many requests|请求过于频繁|访问过于频繁/.test(t))return 'rate_limited';return '';"
    )

    /** Saves what a link to a blob: or data: URL points at through the download bridge. */
    val downloadHelper = wrap(
        "if(window.__omniDownloadHelper)return true;window.__omniDownloadHelper=true;" +
            "document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;" +
            "if(!a||!/^(blob:|data:)/.test(a.href))return;e.preventDefault();" +
            "fetch(a.href).then(function(r){return r.blob();}).then(function(b){var f=new FileReader();" +
            "f.onload=function(){$DOWNLOAD_BRIDGE.saveDataUrl(a.getAttribute('download')||'download',b.type||'',f.result,location.href);};f.readAsDataURL(b);})" +
            ".catch(function(err){$DOWNLOAD_BRIDGE.log(String(err));});},true);return true;"
    )

    /** Runs a userscript once per page with the GM_* value, log and menu API over the userscript bridge. */
    fun userscript(record: BrowserUserscriptRecord): String {
        val id = q(record.id.toString())
        return wrap(
            "var w=window.__omniUserscripts=window.__omniUserscripts||{};if(w[$id])return false;w[$id]=true;var B=window.$USERSCRIPT_BRIDGE,ID=$id;" +
                "var GM_getValue=function(k,d){var v=B.getValue(ID,String(k));return v==null?d:JSON.parse(v);}," +
                "GM_setValue=function(k,v){B.setValue(ID,String(k),JSON.stringify(v));},GM_deleteValue=function(k){B.deleteValue(ID,String(k));}," +
                "GM_listValues=function(){return JSON.parse(B.listValues(ID));},GM_log=function(m){B.log(String(m),'info');}," +
                "GM_registerMenuCommand=function(n,f){var c=B.registerMenuCommand(ID,String(n));(window.__omniUserscriptMenu=window.__omniUserscriptMenu||{})[c]=f;return c;};" +
                "try{\n${record.source}\n}catch(e){B.log(String(e),'error');}return true;"
        )
    }

    fun invokeMenuCommand(commandId: String) = wrap(
        "var f=(window.__omniUserscriptMenu||{})[${q(commandId)}];if(typeof f!=='function')return false;f();return true;"
    )
}
