/*
 * Wraps the click list in one Serializable object, so CryptUtils can seal it and clickListDec can
 * cast it back.
 */
package com.evrerio.adon.android.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The click queue as it is sealed and written to the click file.
 */
public class RespClickList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<RespClick> respClicks;

	public RespClickList(List<RespClick> respClicks) {
		this.respClicks = respClicks;
	}

	public List<RespClick> getRespClicks() {
		return respClicks;
	}
}
