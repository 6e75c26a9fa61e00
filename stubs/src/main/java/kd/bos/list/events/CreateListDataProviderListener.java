// Stand-in for the platform's kd.bos.list.events.CreateListDataProviderListener: chooses a list's data provider, written from this project's calls.
package kd.bos.list.events;

public interface CreateListDataProviderListener {

    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
