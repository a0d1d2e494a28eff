/*
 * Reply type that declares no fields and extends only Object.
 */
package com.solderio.egg.response;

public class HistoryDataResponse {
}
