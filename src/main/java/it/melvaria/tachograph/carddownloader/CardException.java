/*
 * Checked exception that declares no members of its own.
 */
package it.melvaria.tachograph.carddownloader;

class CardException extends Exception
{
}
