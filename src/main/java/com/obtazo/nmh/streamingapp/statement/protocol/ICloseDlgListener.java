/*
 * Callback through which a dialog asks its host to close.
 */
package com.obtazo.nmh.streamingapp.statement.protocol;

public interface ICloseDlgListener { 

   public void onCloseDlg(); 

}
