/*
 * Reuses CatFileActivity unchanged, as this app's own empty subclass.
 */
package com.brivaria.gochat.yahoomessenger.activities;

import com.brivaria.filemanager.CatFileActivity;

public class GoChatYahooCatFileActivity extends CatFileActivity{

}
