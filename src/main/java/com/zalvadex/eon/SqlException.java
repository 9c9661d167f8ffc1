/*
 * Declares a checked exception type with no members of its own.
 */
package com.zalvadex.eon;

public class SqlException extends Exception{
}
