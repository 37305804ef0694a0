package com.zenrivex.android.dao;

import android.content.Context;

/**
 * Hands out the DAOs; each caller closes the DAO it gets.
 */
public class DAOFactory {

	private static final DAOFactory INSTANCE = new DAOFactory();

	private DAOFactory() {
	}

	public static DAOFactory getInstance() {
		return INSTANCE;
	}

	public MessageDAO getMessageDAO(Context context) {
		return new MessageDAO(context);
	}
}
