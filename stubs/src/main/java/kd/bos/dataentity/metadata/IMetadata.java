// Stand-in for the platform's kd.bos.dataentity.metadata.IMetadata, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
