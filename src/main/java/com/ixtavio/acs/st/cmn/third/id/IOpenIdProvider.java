/*
 * Abstract source of the open identifiers and the OUID status flag. Every getter takes a Context,
 * and there are separate init, support-check and clear steps for an implementation to fill in.
 */
package com.ixtavio.acs.st.cmn.third.id;

import android.content.Context;

/**
 * 开放标识符提供者，由接入方实现并通过 IdTool.setOpenIdProvider 传入
 */
public abstract class IOpenIdProvider {

    public abstract void init(Context context);

    public abstract boolean isSupported();

    public abstract String getGUID(Context context);

    public abstract String getOUID(Context context);

    public abstract String getDUID(Context context);

    public abstract String getAUID(Context context);

    public abstract String getAPID(Context context);

    public abstract boolean getOUIDStatus(Context context);

    public abstract void clear(Context context);
}
