/*
 * One entry in JsonRes.getResults(). Getters expose the domain and intent strings and the
 * BaseCommand object. Demand, score and update have setters and appear in toString but have no
 * getters.
 */
package com.baidu.hi.voicecontrol.model;

import com.baidu.hi.voicecontrol.d.BaseCommand;

public class Results {
	private int demand;
	private String domain;
	private String intent;
	private BaseCommand object;
	private double score;
	private int update;

    public void setDemand(int demand) {
        this.demand = demand;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }
    public BaseCommand getObject() {
        return object;
    }
    public void setObject(BaseCommand object) {
        this.object = object;
    }
    public void setScore(double score) {
        this.score = score;
    }
    public void setUpdate(int update) {
        this.update = update;
    }
    @Override
    public String toString() {
        return "Results [demand=" + demand + ", domain=" + domain + ", intent=" + intent + ", object=" + object
                + ", score=" + score + ", update=" + update + "]";
    }
}
