package com.welletro.pocketcloudfree.vnc.data;

import com.welletro.pocketcloudfree.vnc.VncConnection;

import java.util.List;

public interface VncDao {
  void deleteAll();

  void save(VncConnection newConnection);

  List<VncConnection> getAll();

  VncConnection getById(String id);

  void delete(VncConnection connection);

  /**
   * The returned connection has id -1, so saving it inserts a new row.
   */
  VncConnection newImpl();
}
