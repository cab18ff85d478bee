/*
 * Four work modes, each pairing Normal or DFUMCU with Tiger or Meerkat.
 */
package app.ble.status;

public enum WorkMode {
    NormalTigerMode,
    NormalMeerkatMode,
    DFUMCUTigerMode,
    DFUMCUMeerkatMode
}
