// Stand-in: the streaming SDK's media sink as R5Publisher (package source) names it; one with media.IDataSink.
package com.veldano.streaming.source;

public interface IDataSink extends com.veldano.streaming.media.IDataSink {
}
