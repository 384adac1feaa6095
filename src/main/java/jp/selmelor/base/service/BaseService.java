package jp.selmelor.base.service;

import android.app.Service;

/**
 * Base of the library's services.
 */
public abstract class BaseService extends Service {
}
