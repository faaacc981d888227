package org.velriren.ee.agent.core.classloader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.ClassLoaderUtils;
import org.velriren.ee.commons.function.Consumer;
import org.velriren.ee.commons.function.Function;

/**
 * Queues class loaders and processes those of web applications.
 */
class ClassLoaderScanner {
  private static final Logger log = LoggerFactory.getLogger("ClassLoaderInitializer");
  /**
   * Shared between threads; poll, enqueue and the re-add of failures all lock on the queue itself.
   */
  Queue<ClassLoader> pending = new ArrayDeque<ClassLoader>();
  private final Consumer<ClassLoader> onLoad;
  private final Function<ClassLoader, AgentTransformer.ProcessMode> classifier;

  /**
   * Initializes an instance.
   *
   * @param onLoad an action to perform on load.
   * @param classifier decides when a loader is processed
   */
  public ClassLoaderScanner(Consumer<ClassLoader> onLoad, Function<ClassLoader, AgentTransformer.ProcessMode> classifier) {
    this.onLoad = onLoad;
    this.classifier = classifier;
  }

  /**
   * Checks whether the loader belongs to a war and can see the servlet API.
   */
  private boolean isWebAppLoader(ClassLoader loader) {
    try {
      // Only loaders whose toString contains ".war:" count, and only those are asked to load the
      // servlet Filter class.
      if (!String.valueOf(loader).contains(".war:")) {
          return false;
      }
      loader.loadClass("javax.servlet.Filter");
      return true;
    } catch (ClassNotFoundException e) {
      // Ignores applications that does not use servlet classLoader
      return false;
    }
  }

  /**
   * Polls a pending loader.
   */
  ClassLoader poll() {
    synchronized (pending) {
      return pending.poll();
    }
  }


  /**
   * Enqueues a ClassLoader for loading.
   */
  public void enqueue(ClassLoader loader) {
    synchronized (pending) {
      // A loader already waiting is not added again, so it is queued at most once.
      if (!pending.contains(loader)) {
        pending.offer(loader);
      }
    }
  }

  /**
   * Resolves all pending loaders.
   */
  public void processAll() {

    List<ClassLoader> failed = new ArrayList<ClassLoader>();
    // Drains until the queue is empty, including loaders enqueued while the loop runs.
    for (ClassLoader loader; (loader = poll()) != null; ) {
      long st = System.currentTimeMillis();
      log.debug("Starting classloader:" + ClassLoaderUtils.getLoaderHierarchy(loader));

      // Defaults to true so that a loader which threw is still logged as processed.
      boolean check = true;
      try {
        check = isWebAppLoader(loader);
        if (check) {
            // Loaders the classifier does not mark NOW leave the queue without onLoad being
            // called.
            if (classifier.apply(loader) == AgentTransformer.ProcessMode.NOW) {
                onLoad.accept(loader);
            }
        }
      } catch (NullPointerException e) {
        // Retried on the next run
        failed.add(loader);
      } catch (Exception e) {
        logError(loader, e);
      }

        log.debug("Classloader " + (check ? "" : "not ") + "processed in:"
            + (System.currentTimeMillis() - st)
            + "ms "
            + " (pending:" + pending.size() + ")");
    }
    // Failed loaders go back only after the loop, so one run never retries them.
    synchronized (pending) {
      pending.addAll(failed);
    }
  }

  void logError(ClassLoader loader, Exception e) {
    log.error("Error processing classLoader:" + ClassLoaderUtils.getLoaderHierarchy(loader), e);
  }
}
