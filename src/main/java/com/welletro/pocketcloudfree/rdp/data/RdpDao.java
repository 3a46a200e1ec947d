package com.welletro.pocketcloudfree.rdp.data;

import com.welletro.pocketcloudfree.rdp.RdpConnection;

import java.util.List;

public interface RdpDao {
  void deleteAll();

  void save(RdpConnection newConnection);

  List<RdpConnection> getAll();

  RdpConnection getById(String id);

  void delete(RdpConnection connection);

  /**
   * The returned connection has id -1, so saving it inserts a new row.
   */
  RdpConnection newImpl();
}
