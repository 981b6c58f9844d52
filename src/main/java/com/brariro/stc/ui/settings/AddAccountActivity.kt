package com.brariro.stc.ui.settings

/**
 * Request code passed with the error dialog to identify its result.
 */
private const val ERROR_DIALOG_REQUEST_CODE = 1
