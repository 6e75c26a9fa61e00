// Stand-in for the platform's kd.bos.list.events.CreateListColumnsListener, written from this project's calls.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
