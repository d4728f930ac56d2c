/*
 * Implements InvestigationRepository on top of NativeAuth and NativeHttp. Every public method
 * builds a path, and sometimes a JSON body, then goes through read, which fetches an access token,
 * sends the request and unwraps the envelope's "data" object. The JSON is then mapped into Job,
 * Page, LibraryCase, Balance, QuickResult or CaseFile values. require checks cap array sizes, so
 * an oversized response throws IllegalArgumentException instead of returning. Paged lists send an
 * opaque cursor in the query string and take the next one from "pagination".
 */
package com.meltarex.android

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class NativeRepository(private val auth: NativeAuth,private val http: NativeHttp): InvestigationRepository {
    /**
     * A missing or false "ok" reads as false and throws NativeFailure(UNCONFIRMED); a missing
     * "data" object throws JSONException from getJSONObject.
     */
    private suspend fun read(path:String,body:JSONObject?=null):JSONObject{
        val token=auth.accessToken()
        val envelope=http.request(path,token,body)
        if(!envelope.optBoolean("ok"))throw NativeFailure(Failure.UNCONFIRMED)
        return envelope.getJSONObject("data")
    }
    /**
     * A null cursor requests the first page; cursors longer than 1024 characters fail require;
     * encoding turns "a b&c" into "a+b%26c" so the cursor cannot break the query string.
     */
    private fun pagePath(path:String,cursor:String?):String{
        if(cursor==null)return path
        require(cursor.length<=1024)
        val encoded=URLEncoder.encode(cursor,"UTF-8")
        return "$path?cursor=$encoded"
    }
    /**
     * An absent caseId gives "", which is kept only if Links.validCase accepts it; updated is null
     * when updatedAt is absent or zero, since optLong defaults to 0.
     */
    private fun job(j:JSONObject)=Job(
        jobId=j.getString("jobId"),
        state=j.getString("state"),
        stageLabel=j.getString("stageLabel"),
        recoverability=j.getString("recoverability"),
        resumable=j.getBoolean("canResume"),
        caseId=j.optString("caseId").takeIf(Links::validCase),
        title=j.optString("title","Private investigation"),
        updated=j.optLong("updatedAt").takeIf{it>0}
    )
    override suspend fun history(cursor:String?):Page<Job>{
        val d=read(pagePath("investigation-jobs",cursor))
        val a=d.getJSONArray("jobs")
        // Pages of more than 50 jobs are rejected.
        require(a.length()<=50)
        val jobs=(0 until a.length()).map{job(a.getJSONObject(it))}
        val pagination=d.getJSONObject("pagination")
        // optString turns a JSON null into the text "null", which means no further page
        val next=pagination.optString("nextCursor").takeIf{it.isNotBlank()&&it!="null"}
        return Page(jobs,next)
    }
    override suspend fun library(cursor:String?):Page<LibraryCase>{
        val d=read(pagePath("library",cursor))
        val a=d.getJSONArray("cases")
        // Pages of more than 20 cases are rejected.
        require(a.length()<=20)
        val items=(0 until a.length()).map{o->
            val x=a.getJSONObject(o)
            LibraryCase(
                caseId=x.getString("caseId"),
                title=x.getString("title"),
                category=x.getString("category"),
                evidenceStatus=x.optString("evidenceStatus").takeIf{it.isNotBlank()&&it!="null"},
                sourceCount=if(x.has("sourceCount")&&!x.isNull("sourceCount"))x.optInt("sourceCount",-1).takeIf{it>=0} else null
            )
        }
        val pagination=d.getJSONObject("pagination")
        val next=pagination.optString("nextCursor").takeIf{it.isNotBlank()&&it!="null"}
        return Page(items,next)
    }
    override suspend fun balance():Balance{val b=read("entitlements");return Balance(b.getLong("available"),b.getLong("reserved"),b.getLong("consumed"))}
    override suspend fun status(id:String):Job{require(Links.validJob(id));return job(read("investigation-jobs/$id"))}
    override suspend fun quick(input:String):QuickResult{
        val q=read("quick-scan",JSONObject().put("input",input))
        val a=q.getJSONArray("sources")
        // Accepts at most 12 sources and only unverified responses, so a reply with "verified"
        // true throws, and the result always reports false.
        require(a.length()<=12&&!q.getBoolean("verified"))
        val sources=(0 until a.length()).map{o->val x=a.getJSONObject(o);QuickSource(x.getString("title"),x.getString("url"),x.getString("snippet"))}
        return QuickResult(false,sources)
    }
    override suspend fun create(input:String,submission:Submission):Job{
        // jobId and submittedAt come from the caller's submission, and type is always "claim".
        val b=JSONObject().put("jobId",submission.jobId).put("submittedAt",submission.submittedAt).put("input",input).put("type","claim")
        return job(read("investigation-jobs",b))
    }
    /**
     * status validates the id and is a separate request made first, so a job that is not resumable
     * fails before the resume call is sent.
     */
    override suspend fun resume(id:String):Job{ if(!status(id).resumable)throw NativeFailure(Failure.UNCONFIRMED); return job(read("investigation-jobs/$id/resume",JSONObject())) }
    override suspend fun cancel(id:String):Job{require(Links.validJob(id));return job(read("investigation-jobs/$id/cancel",JSONObject()))}
    override suspend fun caseFile(id:String):CaseFile{
        require(Links.validCase(id))
        val c=read("cases/$id");val r=c.getJSONObject("result");val out=mutableListOf<Finding>()
        // Reads the four sections in order, up to 20 findings each; a missing level defaults to
        // the section name in upper case, for example "PROVE".
        listOf("classification","reality","prove","unknowns").forEach{s->val a=r.getJSONArray(s);require(a.length()<=20);for(i in 0 until a.length()){val o=a.getJSONObject(i);out+=Finding(o.getString("text"),o.optString("level",s.uppercase()),s)}}
        val evidence=c.getJSONObject("evidence")
        // Without an artifact all three lists are empty and the flag passed to CaseFile is false.
        val artifact=evidence.optJSONObject("artifact")
        val claimsA=artifact?.optJSONArray("claims")?:JSONArray()
        val excerptsA=artifact?.optJSONArray("excerpts")?:JSONArray()
        val sourcesA=artifact?.optJSONArray("sources")?:JSONArray()
            require(claimsA.length()<=20&&excerptsA.length()<=1500&&sourcesA.length()<=10)
            return CaseFile(id,r.getString("title"),c.getString("visibility"),r.getString("caution"),out,
                (0 until claimsA.length()).map{o->
                    val x=claimsA.getJSONObject(o);val relations=x.getJSONArray("relationships");require(relations.length()<=20)
                    EvidenceClaim(x.getString("id"),x.getString("claimText"),x.getString("disposition"),x.getString("reason"),(0 until relations.length()).map{i->val y=relations.getJSONObject(i);Relationship(y.getLong("excerptId"),y.getString("relationship"))})
                },
                (0 until excerptsA.length()).map{o->val x=excerptsA.getJSONObject(o);Excerpt(x.getLong("id"),x.getLong("sourceId"),x.getString("text"))},artifact!=null,
                (0 until sourcesA.length()).map{o->val x=sourcesA.getJSONObject(o);EvidenceSource(x.getLong("id"),x.getString("title"),x.getString("url"))}
            )
    }
}
