package com.fendavik.initializers;

import com.fendavik.exception.FendavikException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A module's start-up job: init when the web application starts, execute when it is run again,
 * destory when the application stops.
 */
public interface IInitializer {

	void init(ServletContext servletcontext) throws ServletException;

	void execute() throws FendavikException;

	void destory() throws FendavikException;
}
