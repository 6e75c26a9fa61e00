// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityBase, written from this project's calls.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object getPkValue();
}
