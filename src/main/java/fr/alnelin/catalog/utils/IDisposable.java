/*
 * Declares a single no-argument dispose() method for implementing classes to provide.
 */
package fr.alnelin.catalog.utils;

public interface IDisposable {
	void dispose();
}
