/*
 * Declares two callbacks without arguments, removed() and inserted().
 */
package it.melvaria.tachograph.carddownloader;

interface CardCallback
{
	void removed();
	void inserted();
}
