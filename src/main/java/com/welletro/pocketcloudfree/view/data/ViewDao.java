/*
 * Declares storage for View connections: listing, lookup by id, save, delete, and creating a blank
 * instance for a new record.
 */
package com.welletro.pocketcloudfree.view.data;

import com.welletro.pocketcloudfree.view.ViewConnection;

import java.util.List;

public interface ViewDao {
  void deleteAll();

  void save(ViewConnection newConnection);

  List<ViewConnection> getAll();

  ViewConnection getById(String id);

  void delete(ViewConnection connection);

  ViewConnection newImpl();
}
